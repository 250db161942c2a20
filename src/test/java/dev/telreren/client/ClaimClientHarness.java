package dev.telreren.client;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import com.mojang.blaze3d.platform.InputConstants;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import net.fabricmc.loader.standin.StandInServer;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.FormattedCharSequence;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

/** The stand-in server with the in-process client attached to Alex; input goes to the widgets' positions. */
abstract class ClaimClientHarness {
    /**
     * Button number passed to MouseButtonInfo for left-button selection; subclasses add their own
     * numbers for other buttons.
     */
    static final int PRIMARY = 1;
    @TempDir
    Path world;
    StandInServer standIn;
    ServerPlayer alex;

    @BeforeEach
    void start() {
        // The server's log lines are dropped.
        standIn = new StandInServer(world, line -> { });
        alex = standIn.join("Alex", 8, 8);
        // Gives enough experience for the paid claims and loaders the tests confirm, such as 40 XP
        // for four chunks.
        alex.giveExperiencePoints(5000);
    }

    @AfterEach
    void stop() {
        standIn.stop();
    }

    static Screen screen() {
        // Null while no screen is open, which release checks for.
        return Minecraft.getInstance().gui.screen();
    }

    /** Key U, then a tick. */
    ClaimMapScreen openMap() {
        // A tick has to pass before the key press is handled and the map screen is open;
        // assertInstanceOf then fails the test or returns the cast screen.
        KeyMapping.click(InputConstants.KEY_U);
        standIn.tick(1);
        return assertInstanceOf(ClaimMapScreen.class, screen());
    }

    /** Canvas coordinates to window coordinates, as the screen receives them. */
    static MouseButtonEvent mouse(double x, double y, int button) {
        // With a UI scale of 2, canvas point 10, 5 becomes window point 20, 10; screens that are
        // not ScaledClaimScreen use a scale of 1.
        float scale = screen() instanceof ScaledClaimScreen scaled ? scaled.uiScale() : 1;
        return new MouseButtonEvent(x * scale, y * scale, new MouseButtonInfo(button, 0));
    }

    static void press(double x, double y, int button) {
        screen().mouseClicked(mouse(x, y, button), false);
    }

    static void drag(double x, double y, int button, double dx, double dy) {
        float scale = screen() instanceof ScaledClaimScreen scaled ? scaled.uiScale() : 1;
        // The drag deltas are scaled as well, so they stay consistent with the scaled position.
        screen().mouseDragged(mouse(x, y, button), dx * scale, dy * scale);
    }

    static void release(double x, double y, int button) {
        // A press, such as one on a confirm or cancel button, can close the screen, so the release
        // is skipped when no screen is left.
        if (screen() != null) screen().mouseReleased(mouse(x, y, button));
    }

    /** A frame with the mouse on the widget, then a click on it. */
    static void click(AbstractWidget widget) {
        // Aims at the widget's centre; a widget at x 100 with width 20 is clicked at 110.
        double x = widget.getX() + widget.getWidth() / 2.0;
        double y = widget.getY() + widget.getHeight() / 2.0;
        // The frame with the mouse over the widget lets the screen see the hover before the press.
        shown(x, y);
        press(x, y, PRIMARY);
        release(x, y, PRIMARY);
    }

    /** The n-th visible widget whose label (a field's: its hint) is the text, or starts with it and a separator. */
    static <T extends AbstractWidget> T widget(Class<T> type, String label, int n) {
        // Drawing a frame first lets the screen bring its widgets up to date before they are
        // searched; n counts from 0 among visible matches of the given type, and the
        // AssertionError names both the label and the screen.
        shown(0, 0);
        return screen().children().stream().filter(type::isInstance).map(type::cast)
                .filter(widget -> widget.visible && labelled(widget, label)).skip(n).findFirst()
                .orElseThrow(() -> new AssertionError("no " + label + " on " + screen()));
    }

    static boolean labelled(AbstractWidget widget, String label) {
        String text = flat(widget.getMessage());
        // A prefix only counts when the next character is a space or "(": label
        // "better_claim.map.claims_count" matches "better_claim.map.claims_count(4, 64)", but
        // "better_claim.map.con" does not match "better_claim.map.confirm". charAt cannot overrun,
        // because a text that starts with the label and is not equal to it is longer than the
        // label.
        return text.equals(label) || text.startsWith(label) && " (".indexOf(text.charAt(label.length())) >= 0;
    }

    static boolean shows(String label) {
        shown(0, 0);
        return screen().children().stream().anyMatch(c -> c instanceof AbstractWidget w && w.visible && labelled(w, label));
    }

    static AbstractWidget button(String label) {
        return widget(AbstractWidget.class, label, 0);
    }

    static void key(int key) {
        screen().keyPressed(new KeyEvent(key, 0, 0));
    }

    /** Clicks into the field, clears it with the keyboard and types the text. */
    static void type(EditBox box, String text) {
        click(box);
        key(InputConstants.KEY_END);
        // End puts the cursor after the last character, so one backspace per character of the
        // current value empties the field; "abc" takes three. The length is read only once, before
        // the loop starts.
        for (int i = box.getValue().length(); i > 0; i--) key(InputConstants.KEY_BACKSPACE);
        // Each code point becomes one CharacterEvent, so a character outside the basic plane
        // arrives whole rather than as two halves.
        text.codePoints().forEach(cp -> screen().charTyped(new CharacterEvent(cp)));
    }

    /** The text the screen draws with the mouse at the canvas position (components as keys with their arguments, wrapped
     * lines in the language), run together. */
    static String shown(double mouseX, double mouseY) {
        float scale = screen() instanceof ScaledClaimScreen scaled ? scaled.uiScale() : 1;
        // The scaled mouse position is truncated to int, and the partial tick is 0.
        return drawn(g -> screen().extractRenderState(g, (int) (mouseX * scale), (int) (mouseY * scale), 0));
    }

    static String drawn(Consumer<GuiGraphicsExtractor> draw) {
        StringBuilder text = new StringBuilder();
        // The 427 by 240 canvas is the size every frame is drawn at. Only these text calls are
        // overridden to record; any other drawing call goes to the base class.
        draw.accept(new GuiGraphicsExtractor(427, 240) {
            @Override
            public void text(Font font, Component value, int x, int y, int color, boolean shadow) { text.append(flat(value)); }

            @Override
            public void text(Font font, FormattedCharSequence value, int x, int y, int color, boolean shadow) { text.append(value); }

            @Override
            public void text(Font font, String value, int x, int y, int color, boolean shadow) { text.append(value); }

            @Override
            public void text(Font font, Component value, int x, int y, int color) { text.append(flat(value)); }

            @Override
            public void text(Font font, FormattedCharSequence value, int x, int y, int color) { text.append(value); }

            @Override
            public void centeredText(Font font, Component value, int x, int y, int color) { text.append(flat(value)); }
        });
        return text.toString();
    }

    static String flat(Component component) {
        // A translatable component becomes its key followed by its arguments in parentheses,
        // joined by ", ": key k with arguments 4 and 64 gives "k(4, 64)", and with no arguments
        // just "k". Component arguments are flattened the same way. Any other content is turned
        // into a string from a fresh component built from the contents alone, so its siblings are
        // not counted twice.
        String own = component.getContents() instanceof TranslatableContents translation
                ? translation.getKey() + (translation.getArgs().length == 0 ? "" : Arrays.stream(translation.getArgs())
                .map(arg -> arg instanceof Component c ? flat(c) : String.valueOf(arg))
                .collect(Collectors.joining(", ", "(", ")")))
                : MutableComponent.create(component.getContents()).getString();
        // Siblings are appended after the component's own text, in their order.
        return own + component.getSiblings().stream().map(ClaimClientHarness::flat).collect(Collectors.joining());
    }
}
