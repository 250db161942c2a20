// Stand-in for Minecraft's net.minecraft.util.ProblemReporter: only the members better_claim calls.
package net.minecraft.util;

import org.slf4j.Logger;

public interface ProblemReporter {
    @FunctionalInterface
    interface PathElement {
        String get();
    }

    class ScopedCollector implements ProblemReporter, AutoCloseable {
        public ScopedCollector(PathElement path, Logger logger) {}

        /**
         * Logs nothing, unlike Minecraft.
         */
        @Override
        public void close() {}
    }
}
