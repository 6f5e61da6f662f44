/*
 * Injects Detector's three package-visible fields through Dagger's runtime binding API. attach
 * looks up a binding for each dependency by its class-name key, getDependencies reports those
 * bindings as members-injection dependencies, and injectMembers reads a value from each binding
 * and assigns it. attach must run first, because the binding fields stay null until then.
 */
package com.affectiva.android.affdex.sdk.detector;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binding for {@code Detector}'s injected members.
 */
public final class Detector$$InjectAdapter extends Binding<Detector>
    implements MembersInjector<Detector> {
  private Binding<FirehoseAgent> firehoseAgentBinding;
  private Binding<AssetsHelper> assetsHelperBinding;
  private Binding<Prefs> prefsBinding;

  public Detector$$InjectAdapter() {
    // Registered only under the members key, with a null provide key, so this binding fills fields
    // of an existing Detector rather than creating one.
    super(null, "members/com.affectiva.android.affdex.sdk.detector.Detector", false, Detector.class);
  }

  @Override public void attach(Linker linker) {
    firehoseAgentBinding = (Binding<FirehoseAgent>) linker.requestBinding("com.affectiva.android.affdex.sdk.detector.FirehoseAgent", Detector.class, getClass().getClassLoader());
    assetsHelperBinding = (Binding<AssetsHelper>) linker.requestBinding("com.affectiva.android.affdex.sdk.detector.AssetsHelper", Detector.class, getClass().getClassLoader());
    prefsBinding = (Binding<Prefs>) linker.requestBinding("com.affectiva.android.affdex.sdk.detector.Prefs", Detector.class, getClass().getClassLoader());
  }

  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(firehoseAgentBinding);
    injectMembersBindings.add(assetsHelperBinding);
    injectMembersBindings.add(prefsBinding);
  }

  /**
   * The fields are set in the order agent, assets helper, prefs, each from whatever its linked
   * binding returns.
   */
  @Override public void injectMembers(Detector object) {
    object.firehoseAgent = firehoseAgentBinding.get();
    object.assetsHelper = assetsHelperBinding.get();
    object.prefs = prefsBinding.get();
  }
}
