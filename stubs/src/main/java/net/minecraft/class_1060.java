package net.minecraft;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Stand-in for the game's texture manager: keeps registered textures by id. */
public class class_1060 {
    private final Map<class_2960, class_1044> textures = new ConcurrentHashMap<>();

    public void method_4616(class_2960 id, class_1044 texture) {
        textures.put(id, texture);
    }

    public class_1044 get(class_2960 id) {
        return textures.get(id);
    }
}
