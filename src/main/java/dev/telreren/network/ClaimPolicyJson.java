/*
 * Turns a ClaimPolicy into a compact JSON string and offers a cheap size estimate for that string.
 * definitelyFits walks the same visitor, member and rule maps, groups and people that encode
 * writes, adding a fixed allowance per item and six per character. It returns true only when that
 * estimate is within the limit.
 */
package dev.telreren.network;

import com.google.gson.stream.JsonWriter;

import dev.telreren.claim.ClaimPolicy;

import java.io.IOException;
import java.io.StringWriter;
import java.io.UncheckedIOException;
import java.util.Map;
import java.util.Objects;

final class ClaimPolicyJson {
	private ClaimPolicyJson() {
	}

	static boolean definitelyFits(ClaimPolicy policy, int limit) {
		// Example: a policy with no groups or people and three empty maps gives 128 + 3 × 32 =
		// 224.
		long upper = 128L + rightsBound(policy.visitors()) + rightsBound(policy.members()) + rightsBound(policy.rules());
		for (var group : policy.groups()) {
			upper += 128L + 6L * ((long) Objects.requireNonNull(group.id()).length()
					+ Objects.requireNonNull(group.name()).length()) + rightsBound(group.rights());
		}
		for (var person : policy.people()) {
			upper += 128L + 6L * ((long) Objects.requireNonNull(person.id()).length()
					+ Objects.requireNonNull(person.name()).length()) + rightsBound(person.rights());
			for (var group : person.groups()) {
				upper += 8L + 6L * group.length();
			}
		}
		return upper <= limit;
	}

	private static long rightsBound(Map<String, Boolean> values) {
		long upper = 32L;
		for (var key : values.keySet()) {
			// Example: a key named "build" adds 16 + 6 × 5 = 46 to the 32 base.
			upper += 16L + 6L * key.length();
		}
		return upper;
	}

	static String encode(ClaimPolicy policy) {
		var output = new StringWriter();
		try (var json = new JsonWriter(output)) {
			json.beginObject();
			rights(json, "visitors", policy.visitors());
			rights(json, "members", policy.members());
			rights(json, "rules", policy.rules());
			// Empty right maps, group lists and people lists are left out rather than written as
			// empty containers, so an absent field stands for an empty one.
			if (!policy.groups().isEmpty()) {
				json.name("groups").beginArray();
				for (var group : policy.groups()) {
					json.beginObject().name("id").value(Objects.requireNonNull(group.id()))
							.name("name").value(Objects.requireNonNull(group.name()));
					rights(json, "rights", group.rights());
					json.endObject();
				}
				json.endArray();
			}
			if (!policy.people().isEmpty()) {
				json.name("people").beginArray();
				for (var person : policy.people()) {
					json.beginObject().name("id").value(Objects.requireNonNull(person.id()))
							.name("name").value(Objects.requireNonNull(person.name()));
					if (!person.groups().isEmpty()) {
						json.name("groups").beginArray();
						for (final String group : person.groups()) {
							json.value(group);
						}
						json.endArray();
					}
					rights(json, "rights", person.rights());
					json.endObject();
				}
				json.endArray();
			}
			json.endObject();
		} catch (IOException exception) {
			throw new UncheckedIOException(exception);
		}
		return output.toString();
	}

	private static void rights(JsonWriter json, String name, Map<String, Boolean> values) throws IOException {
		if (values.isEmpty()) {
			return;
		}
		json.name(name).beginObject();
		for (var value : values.entrySet()) {
			json.name(value.getKey()).value(value.getValue());
		}
		json.endObject();
	}
}
