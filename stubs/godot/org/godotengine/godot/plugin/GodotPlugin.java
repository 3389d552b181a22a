// Substituto do motor Godot (stubs/godot): a base dos plugins Android do Godot,
// so com o que o IxlaNexBg chama.
package org.godotengine.godot.plugin;

import android.app.Activity;
import android.content.Context;

import org.godotengine.godot.Godot;

public abstract class GodotPlugin {
    private final Godot godot;

    public GodotPlugin(Godot godot) { this.godot = godot; }

    public abstract String getPluginName();

    protected Activity getActivity() { return godot == null ? null : godot.getActivity(); }

    protected Context getContext() { return getActivity(); }

    protected void runOnUiThread(Runnable r) {
        Activity a = getActivity();
        if (a != null) a.runOnUiThread(r);
    }
}
