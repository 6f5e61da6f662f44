package com.affectiva.android.affdex.sdk.detector;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binding<FrameProcessor>} implementation which injects the
 * constructor of FrameProcessor and calls inject on the superclass Binding.
 */
public final class FrameProcessor$$InjectAdapter extends Binding<FrameProcessor>
    implements MembersInjector<FrameProcessor>, Provider<FrameProcessor> {
  private Binding<AssetsHelper> assetsHelperBinding;
  private Binding<AffdexFaceJNIWrapper> affdexFaceJNIWrapperBinding;
  private Binding<BaseProcessor> baseProcessorBinding;

  public FrameProcessor$$InjectAdapter() {
    // Both a provide key and a members key are given, so this binding can construct
    // FrameProcessor. false means not a singleton.
    super("com.affectiva.android.affdex.sdk.detector.FrameProcessor", "members/com.affectiva.android.affdex.sdk.detector.FrameProcessor", false, FrameProcessor.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    assetsHelperBinding = (Binding<AssetsHelper>)linker.requestBinding("com.affectiva.android.affdex.sdk.detector.AssetsHelper", FrameProcessor.class, getClass().getClassLoader());
    affdexFaceJNIWrapperBinding = (Binding<AffdexFaceJNIWrapper>)linker.requestBinding("com.affectiva.android.affdex.sdk.detector.AffdexFaceJNIWrapper", FrameProcessor.class, getClass().getClassLoader());
    // BaseProcessor's members come from a library binding that is not required to declare any
    // injections.
    baseProcessorBinding = (Binding<BaseProcessor>)linker.requestBinding("members/com.affectiva.android.affdex.sdk.detector.BaseProcessor", FrameProcessor.class, getClass().getClassLoader(), false, true);
  }

  /**
   * Used internally to get dependencies required to satisfy
   * requests for members of this injectee, or its supertypes.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Constructor arguments are listed in getBindings; the superclass members are listed in
    // injectMembersBindings.
    getBindings.add(assetsHelperBinding);
    getBindings.add(affdexFaceJNIWrapperBinding);
    injectMembersBindings.add(baseProcessorBinding);
  }

  @Override
  public FrameProcessor get() {
    // Every get() builds a new FrameProcessor, so each detector that injects one gets its own.
    FrameProcessor result = new FrameProcessor(assetsHelperBinding.get(), affdexFaceJNIWrapperBinding.get());
    // Superclass fields are injected only after the constructor returns, so the constructor must
    // not rely on them.
    injectMembers(result);
    return result;
  }

  /**
   * Injects dependencies into the supertypes of {@code object}.
   */
  @Override
  public void injectMembers(FrameProcessor object) {
    // FrameProcessor declares no injected fields of its own; only BaseProcessor's members are
    // filled.
    baseProcessorBinding.injectMembers(object);
  }

}
