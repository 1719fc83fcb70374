/*
 * Stand-in for the game's text component: not the real class. A literal or a translation key,
 * resolved through Language, followed by the appended components, with an optional colour.
 */
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.minecraft.locale.Language;

public final class MutableComponent implements Component {
    private final String contents;
    private final boolean translatable;
    private final List<Component> siblings = new ArrayList<>();
    private Integer color;

    MutableComponent(String contents, boolean translatable) {
        this.contents = contents;
        this.translatable = translatable;
    }

    public MutableComponent append(Component sibling) {
        siblings.add(sibling);
        return this;
    }

    public MutableComponent append(String text) {
        return append(Component.literal(text));
    }

    public MutableComponent withColor(int color) {
        this.color = color;
        return this;
    }

    @Override
    public MutableComponent copy() {
        MutableComponent copy = new MutableComponent(contents, translatable);
        copy.siblings.addAll(siblings);
        copy.color = color;
        return copy;
    }

    @Override
    public String getString() {
        // Keys are looked up with no arguments, so no placeholders are filled in as the game does.
        StringBuilder text = new StringBuilder(translatable ? Language.getInstance().getOrDefault(contents) : contents);
        siblings.forEach(sibling -> text.append(sibling.getString()));
        return text.toString();
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof MutableComponent that && translatable == that.translatable
                && contents.equals(that.contents) && siblings.equals(that.siblings) && Objects.equals(color, that.color);
    }

    @Override
    public int hashCode() {
        return Objects.hash(contents, translatable, siblings, color);
    }

    @Override
    public String toString() {
        // Gives the plain text, whereas the game's toString prints a debug form of contents,
        // siblings and style.
        return getString();
    }
}
