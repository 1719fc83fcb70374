/* Stand-in for the game's text box: not the real class. It takes typing while focused and shown. */
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;

public class EditBox extends AbstractWidget {
    private boolean focused;

    public EditBox(int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
    }

    public void setFocused(boolean focused) {
        this.focused = focused;
    }

    public boolean canConsumeInput() {
        return visible && active && focused;
    }

    @Override
    protected void onClick() {
        focused = true;
    }
}
