package dev.telreren.gametest;

/** Test-only pacing switch. */
public final class ClaimTestPacing {
	public static boolean enabled;
	private ClaimTestPacing() {}
}
