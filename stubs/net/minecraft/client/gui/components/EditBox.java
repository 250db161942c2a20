// Stand-in for Minecraft's net.minecraft.client.gui.components.EditBox: only the members better_claim calls; edits its text for real.
package net.minecraft.client.gui.components;

import com.mojang.blaze3d.platform.InputConstants;
import java.util.function.Consumer;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private int cursorPos;
    private int highlightPos;
    private boolean bordered = true;
    private Consumer<String> responder;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public String getValue() { return value; }

    public void setValue(String text) {
        value = text.length() > maxLength ? text.substring(0, maxLength) : text;
        moveCursorToEnd(false);
        changed();
    }

    public void setMaxLength(int length) {
        maxLength = length;
        if (value.length() > length) {
            value = value.substring(0, length);
            changed();
        }
        moveCursorTo(cursorPos, true);
        highlightPos = Math.min(highlightPos, value.length());
    }

    public void setResponder(Consumer<String> responder) { this.responder = responder; }

    public void setBordered(boolean bordered) { this.bordered = bordered; }

    /**
     * The color is ignored in this stub; Minecraft's EditBox keeps it for drawing the text.
     */
    public void setTextColor(int color) {}

    public void setTextColorUneditable(int color) {}

    /**
     * The hint is dropped here, while Minecraft's EditBox shows it over an empty box.
     */
    public void setHint(Component hint) {}

    public void moveCursorToEnd(boolean select) { moveCursorTo(value.length(), select); }

    public void moveCursorTo(int position, boolean select) {
        cursorPos = Math.clamp(position, 0, value.length());
        if (!select) highlightPos = cursorPos;
    }

    public void setHighlightPos(int position) { highlightPos = Math.clamp(position, 0, value.length()); }

    /** Replaces the selection with the text, within the maximum length. */
    public void insertText(String text) {
        int start = Math.min(cursorPos, highlightPos);
        int end = Math.max(cursorPos, highlightPos);
        String inserted = text.substring(0, Math.min(text.length(), maxLength - value.length() + end - start));
        value = value.substring(0, start) + inserted + value.substring(end);
        moveCursorTo(start + inserted.length(), false);
        changed();
    }

    private void changed() {
        if (responder != null) responder.accept(value);
    }

    private boolean canConsumeInput() { return visible && active && isFocused(); }

    @Override
    public boolean charTyped(CharacterEvent event) {
        // Only control characters are refused here; Minecraft's EditBox also refuses the section
        // sign.
        if (!canConsumeInput() || Character.isISOControl(event.codepoint())) return false;
        insertText(Character.toString(event.codepoint()));
        return true;
    }

    /** Backspace, delete, left, right, home and end edit the text and move the cursor. */
    @Override
    public boolean keyPressed(KeyEvent event) {
        if (!canConsumeInput()) return false;
        // Only these six keys act here; Minecraft's EditBox also handles select-all, copy, cut and
        // paste.
        switch (event.key()) {
            case InputConstants.KEY_BACKSPACE, InputConstants.KEY_DELETE -> {
                if (cursorPos == highlightPos)
                    moveCursorTo(cursorPos + (event.key() == InputConstants.KEY_DELETE ? 1 : -1), true);
                insertText("");
            }
            case InputConstants.KEY_LEFT -> moveCursorTo(cursorPos - 1, false);
            case InputConstants.KEY_RIGHT -> moveCursorTo(cursorPos + 1, false);
            case InputConstants.KEY_HOME -> moveCursorTo(0, false);
            case InputConstants.KEY_END -> moveCursorToEnd(false);
            default -> { return false; }
        }
        return true;
    }

    /** A click puts the cursor at the character under the mouse. */
    @Override
    public void onClick(MouseButtonEvent event, boolean doubleClick) {
        int textX = bordered ? getX() + 4 : getX();
        moveCursorTo(font.plainSubstrByWidth(value, (int) event.x() - textX).length(), false);
    }

    @Override
    protected void extractContents(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {}
}
