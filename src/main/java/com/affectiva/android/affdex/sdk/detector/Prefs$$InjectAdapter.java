package com.affectiva.android.affdex.sdk.detector;

import android.content.Context;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binding<Prefs>} implementation which injects the
 * constructor of Prefs.
 */
public final class Prefs$$InjectAdapter extends Binding<Prefs> implements Provider<Prefs> {
  private Binding<Context> contextBinding;

  public Prefs$$InjectAdapter() {
    // true marks this binding as a singleton, matching @Singleton on Prefs.
    super("com.affectiva.android.affdex.sdk.detector.Prefs", "members/com.affectiva.android.affdex.sdk.detector.Prefs", true, Prefs.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    contextBinding = (Binding<Context>)linker.requestBinding("android.content.Context", Prefs.class, getClass().getClassLoader());
  }

  /**
   * Used internally to get dependencies required to satisfy
   * requests for this injectee.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Context is needed only to construct Prefs. Prefs has no injected fields, so there is no
    // members binding.
    getBindings.add(contextBinding);
  }

  @Override
  public Prefs get() {
    // Nothing is injected after construction.
    return new Prefs(contextBinding.get());
  }

}
