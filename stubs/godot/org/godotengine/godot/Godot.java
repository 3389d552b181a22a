// Substituto do motor Godot (stubs/godot): no jogo quem cria isto e o proprio Godot.
// Aqui so embrulha a Activity do jogo, com o que o plugin usa.
package org.godotengine.godot;

import android.app.Activity;

public class Godot {
    private final Activity activity;

    public Godot(Activity activity) { this.activity = activity; }

    public Activity getActivity() { return activity; }
}
