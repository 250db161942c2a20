// Stand-in for Minecraft's net.minecraft.client.Options: only the members better_claim calls.
package net.minecraft.client;

import java.util.ArrayList;
import java.util.List;

public class Options {
    public String languageCode = "en_us";
    public final List<KeyMapping> keyMappings = new ArrayList<>();
}
