/*
 * Exposes DetectorModule to Dagger's runtime graph. It declares which detector classes the module
 * can inject and registers one provides binding for each module method under that binding's string
 * key, and each binding calls straight back into the module. The Display key carries the Default
 * qualifier as a prefix, so only injection points marked with that qualifier resolve to it.
 */
package com.affectiva.android.affdex.sdk.detector;

import android.content.Context;
import android.content.res.Resources;
import android.view.Display;

import dagger.internal.BindingsGroup;
import dagger.internal.ModuleAdapter;
import dagger.internal.ProvidesBinding;

import javax.inject.Provider;

/**
 * A manager of modules and provides factories.
 */
public final class DetectorModule$$ModuleAdapter extends ModuleAdapter<DetectorModule> {
  /**
   * Members keys for the four concrete detector types named in the module's injects attribute;
   * these are the types the graph may inject through this module.
   */
  private static final String[] INJECTS = { "members/com.affectiva.android.affdex.sdk.detector.CameraDetector", "members/com.affectiva.android.affdex.sdk.detector.FrameDetector", "members/com.affectiva.android.affdex.sdk.detector.PhotoDetector", "members/com.affectiva.android.affdex.sdk.detector.VideoFileDetector", };

  private static final Class<?>[] STATIC_INJECTIONS = { };

  private static final Class<?>[] INCLUDES = { };

  public DetectorModule$$ModuleAdapter() {
    super(DetectorModule.class, INJECTS, STATIC_INJECTIONS, false, INCLUDES, true, false);
  }

  @Override
  public void getBindings(BindingsGroup map, DetectorModule module) {
    map.contributeProvidesBinding("android.content.Context", new ProvideContextProvidesAdapter(module));
    map.contributeProvidesBinding("android.content.res.Resources", new ProvideResourcesProvidesAdapter(module));
    // This key joins the qualifier annotation and the type, so a plain, unqualified Display
    // injection point does not match it.
    map.contributeProvidesBinding("@com.affectiva.android.affdex.sdk.detector.DetectorModule$Default()/android.view.Display", new ProvideDefaultDisplayProvidesAdapter(module));
  }

  /**
   * A provides factory for {@link DetectorModule#provideContext()}.
   */
  public static final class ProvideContextProvidesAdapter extends ProvidesBinding<Context>
      implements Provider<Context> {
    private final DetectorModule module;

    public ProvideContextProvidesAdapter(DetectorModule module) {
      // The key, module class name and method name identify this binding.
      super("android.content.Context", false, "com.affectiva.android.affdex.sdk.detector.DetectorModule", "provideContext");
      this.module = module;
      setLibrary(false);
    }

    @Override
    public Context get() {
      // Each get calls the module method again; this adapter caches nothing.
      return module.provideContext();
    }
  }

  /**
   * A provides factory for {@link DetectorModule#provideResources()}.
   */
  public static final class ProvideResourcesProvidesAdapter extends ProvidesBinding<Resources>
      implements Provider<Resources> {
    private final DetectorModule module;

    public ProvideResourcesProvidesAdapter(DetectorModule module) {
      super("android.content.res.Resources", false, "com.affectiva.android.affdex.sdk.detector.DetectorModule", "provideResources");
      this.module = module;
      setLibrary(false);
    }

    @Override
    public Resources get() {
      return module.provideResources();
    }
  }

  /**
   * A provides factory for {@link DetectorModule#provideDefaultDisplay()}.
   */
  public static final class ProvideDefaultDisplayProvidesAdapter extends ProvidesBinding<Display>
      implements Provider<Display> {
    private final DetectorModule module;

    public ProvideDefaultDisplayProvidesAdapter(DetectorModule module) {
      super("@com.affectiva.android.affdex.sdk.detector.DetectorModule$Default()/android.view.Display", false, "com.affectiva.android.affdex.sdk.detector.DetectorModule", "provideDefaultDisplay");
      this.module = module;
      setLibrary(false);
    }

    @Override
    public Display get() {
      return module.provideDefaultDisplay();
    }
  }
}
