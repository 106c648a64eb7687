package stubs.loader;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.InputStreamReader;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

/**
 * Stand-in for the mod loader, as a Java agent: reads every fabric.mod.json on the class path,
 * applies its mixin configs through the Mixin library and keeps its client entrypoints for the game.
 */
public final class LoaderAgent {
    private static final List<String> CLIENT_ENTRYPOINTS = new ArrayList<>();
    private static final String[] UNTRANSFORMED = {"java/", "javax/", "jdk/", "sun/", "com/sun/", "org/spongepowered/",
            "org/objectweb/", "com/google/", "org/slf4j/", "stubs/"};

    private LoaderAgent() {
    }

    public static List<String> clientEntrypoints() {
        return Collections.unmodifiableList(CLIENT_ENTRYPOINTS);
    }

    public static void premain(String args, Instrumentation instrumentation) throws Exception {
        MixinBootstrap.init();
        MixinEnvironment.getDefaultEnvironment().setSide(MixinEnvironment.Side.CLIENT);
        for (URL url : Collections.list(ClassLoader.getSystemResources("fabric.mod.json"))) {
            JsonObject mod;
            try (InputStreamReader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                mod = JsonParser.parseReader(reader).getAsJsonObject();
            }
            System.out.println("[Loader] loading mod " + mod.get("id").getAsString());
            if (mod.has("mixins")) {
                // Each mixins entry is read as a plain string; Fabric Loader also allows an object
                // there with config and environment keys, which this stub does not accept.
                for (JsonElement config : mod.getAsJsonArray("mixins")) Mixins.addConfiguration(config.getAsString());
            }
            JsonObject entrypoints = mod.getAsJsonObject("entrypoints");
            // Only client entrypoints are kept, each as a plain string; Fabric Loader also runs
            // main entrypoints and allows an object form with adapter and value keys.
            if (entrypoints != null && entrypoints.has("client")) {
                for (JsonElement entrypoint : entrypoints.getAsJsonArray("client")) CLIENT_ENTRYPOINTS.add(entrypoint.getAsString());
            }
        }
        Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
        gotoPhase.setAccessible(true);
        gotoPhase.invoke(null, MixinEnvironment.Phase.INIT);
        gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);
        IMixinTransformer transformer = MixinService.transformerFactory.createTransformer();
        instrumentation.addTransformer(new ClassFileTransformer() {
            @Override
            public byte[] transform(ClassLoader loader, String name, Class<?> redefined, ProtectionDomain domain, byte[] bytes) {
                if (loader == null || name == null) return null;
                for (String prefix : UNTRANSFORMED) {
                    if (name.startsWith(prefix)) return null;
                }
                String className = name.replace('/', '.');
                try {
                    return transformer.transformClassBytes(className, className, bytes);
                } catch (Throwable failure) {
                    // the JVM drops a transformer's exception silently: a failed mixin is shown here
                    failure.printStackTrace();
                    throw failure;
                }
            }
        });
    }
}
