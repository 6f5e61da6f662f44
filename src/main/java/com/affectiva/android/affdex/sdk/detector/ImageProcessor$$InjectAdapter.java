package com.affectiva.android.affdex.sdk.detector;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binding<ImageProcessor>} implementation which injects the
 * constructor of ImageProcessor and calls inject on the superclass Binding.
 */
public final class ImageProcessor$$InjectAdapter extends Binding<ImageProcessor>
    implements MembersInjector<ImageProcessor>, Provider<ImageProcessor> {
  private Binding<AssetsHelper> assetsHelperBinding;
  private Binding<AffdexFaceJNIWrapper> affdexFaceJNIWrapperBinding;
  private Binding<BaseProcessor> baseProcessorBinding;

  public ImageProcessor$$InjectAdapter() {
    // Both keys are given, so this binding can construct ImageProcessor. false means not a
    // singleton.
    super("com.affectiva.android.affdex.sdk.detector.ImageProcessor", "members/com.affectiva.android.affdex.sdk.detector.ImageProcessor", false, ImageProcessor.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    assetsHelperBinding = (Binding<AssetsHelper>)linker.requestBinding("com.affectiva.android.affdex.sdk.detector.AssetsHelper", ImageProcessor.class, getClass().getClassLoader());
    affdexFaceJNIWrapperBinding = (Binding<AffdexFaceJNIWrapper>)linker.requestBinding("com.affectiva.android.affdex.sdk.detector.AffdexFaceJNIWrapper", ImageProcessor.class, getClass().getClassLoader());
    // Superclass members come from a library binding that is not required to have any injections.
    baseProcessorBinding = (Binding<BaseProcessor>)linker.requestBinding("members/com.affectiva.android.affdex.sdk.detector.BaseProcessor", ImageProcessor.class, getClass().getClassLoader(), false, true);
  }

  /**
   * Used internally to get dependencies required to satisfy
   * requests for members of this injectee, or its supertypes.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Constructor arguments are resolved through getBindings, and superclass members through
    // injectMembersBindings.
    getBindings.add(assetsHelperBinding);
    getBindings.add(affdexFaceJNIWrapperBinding);
    injectMembersBindings.add(baseProcessorBinding);
  }

  @Override
  public ImageProcessor get() {
    // A fresh ImageProcessor is built on every get(), so no two detectors share one.
    ImageProcessor result = new ImageProcessor(assetsHelperBinding.get(), affdexFaceJNIWrapperBinding.get());
    // Superclass fields are injected after the constructor returns, so the constructor must not
    // use them.
    injectMembers(result);
    return result;
  }

  /**
   * Injects dependencies into the supertypes of {@code object}.
   */
  @Override
  public void injectMembers(ImageProcessor object) {
    // ImageProcessor declares no injected fields itself; only BaseProcessor's members are filled.
    baseProcessorBinding.injectMembers(object);
  }

}
