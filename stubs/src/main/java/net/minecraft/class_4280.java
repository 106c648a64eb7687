/*
 * Keeps its rows in a list, turns a mouse point into a row index through the scroll offset, and
 * gives that row clicks and narration.
 */
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the game's list of rows: rows of one height, centred, scrolled with the wheel; a
 * click goes to the row under the mouse, which becomes the focused row.
 */
public abstract class class_4280<E extends class_4280.class_4281<E>> implements class_364 {
    /** Stand-in for one row of the list. */
    public abstract static class class_4281<E extends class_4281<E>> implements class_364 {
        public abstract void method_25343(class_332 context, int index, int y, int x, int entryWidth, int entryHeight,
                                          int mouseX, int mouseY, boolean hovered, float tickDelta);

        public abstract class_2561 method_37006();

        @Override
        public boolean method_25402(double mouseX, double mouseY, int button) {
            return false;
        }
    }

    private final List<E> rows = new ArrayList<>();
    private final int itemHeight;
    private int x;
    private int y;
    private int width;
    private int height;
    private double scroll;
    private E focused;

    public class_4280(class_310 client, int width, int height, int top, int itemHeight) {
        this.width = width;
        this.height = height;
        this.y = top;
        this.itemHeight = itemHeight;
    }

    public int method_25322() {
        return 220;
    }

    public int method_25321(E row) {
        rows.add(row);
        return rows.size() - 1;
    }

    public void method_25339() {
        rows.clear();
        focused = null;
    }

    public void method_48229(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public void method_55445(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public E method_25336() {
        return focused;
    }

    public class_364 method_25399() {
        return focused;
    }

    public List<E> rows() {
        return List.copyOf(rows);
    }

    private int rowLeft() {
        return x + width / 2 - method_25322() / 2;
    }

    private int rowTop(int index) {
        return y + 4 + index * itemHeight - (int) scroll;
    }

    private int rowAt(double mouseX, double mouseY) {
        if (mouseX < rowLeft() || mouseX >= rowLeft() + method_25322() || mouseY < y || mouseY >= y + height) return -1;
        int index = (int) Math.floor((mouseY - y - 4 + scroll) / itemHeight);
        return index >= 0 && index < rows.size() ? index : -1;
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        int hovered = rowAt(mouseX, mouseY);
        for (int i = 0; i < rows.size(); i++) {
            int top = rowTop(i);
            // Only rows that fit within the list's box are drawn; the game draws part-visible rows
            // clipped.
            if (top >= y && top + itemHeight <= y + height + 4) {
                rows.get(i).method_25343(context, i, top, rowLeft(), method_25322(), itemHeight - 4,
                        mouseX, mouseY, i == hovered, delta);
            }
        }
    }

    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        int index = rowAt(mouseX, mouseY);
        if (index < 0) return false;
        focused = rows.get(index);
        focused.method_25402(mouseX, mouseY, button);
        return true;
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double horizontal, double vertical) {
        double max = Math.max(0, rows.size() * itemHeight + 4 - height);
        scroll = Math.max(0, Math.min(max, scroll - vertical * itemHeight / 2.0));
        return true;
    }

    @Override
    public String narrationAt(double mouseX, double mouseY) {
        int index = rowAt(mouseX, mouseY);
        return index < 0 ? null : rows.get(index).method_37006().toString();
    }
}
