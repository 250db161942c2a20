// Stand-in for Brigadier's com.mojang.brigadier.ParseResults: a command line and its source, ready to run or complete.
package com.mojang.brigadier;

public record ParseResults<S>(String input, S source) {
}
