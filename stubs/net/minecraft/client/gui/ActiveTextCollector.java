// Stand-in for Minecraft's text collector that widgets draw their labels into; it draws nothing here.
package net.minecraft.client.gui;

public class ActiveTextCollector {
}
