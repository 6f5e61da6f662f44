package com.affectiva.android.affdex.sdk.detector;

import android.content.Context;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for {@link FirehoseAgent}.
 */
public final class FirehoseAgent$$InjectAdapter extends Binding<FirehoseAgent> implements Provider<FirehoseAgent> {
  private Binding<Context> contextBinding;

  public FirehoseAgent$$InjectAdapter() {
    // Arguments are the provide key, the members key, the singleton flag and the bound class.
    super("com.affectiva.android.affdex.sdk.detector.FirehoseAgent", "members/com.affectiva.android.affdex.sdk.detector.FirehoseAgent", true, FirehoseAgent.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override
public void attach(Linker linker) {
    // Resolves the Context binding that get() passes to the constructor. It must run before get()
    // is called.
    contextBinding = (Binding<Context>)linker.requestBinding("android.content.Context", FirehoseAgent.class, getClass().getClassLoader());
  }

  /**
   * Used internally to gather the dependencies of a given binding.
   * Add the injected bindings to the given {@link Set}.
   */
  @Override
public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(contextBinding);
  }

  /**
   * Returns the fully injected instance of {@link FirehoseAgent}.
   */
  @Override
public FirehoseAgent get() {
    // Builds the agent directly from the resolved Context.
    FirehoseAgent result = new FirehoseAgent(contextBinding.get());
    return result;
  }

}
