package net.fabricmc.api;

/** Stand-in for the loader's client entrypoint type. */
public interface ClientModInitializer {
    void onInitializeClient();
}
