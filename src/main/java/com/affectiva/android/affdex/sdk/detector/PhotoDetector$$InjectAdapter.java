package com.affectiva.android.affdex.sdk.detector;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A {@code Binding<PhotoDetector>} implementation which injects the fields
 * of PhotoDetector and calls inject on the superclass Binding.
 */
public final class PhotoDetector$$InjectAdapter extends Binding<PhotoDetector>
    implements MembersInjector<PhotoDetector> {
  private Binding<ImageProcessor> imageProcessorBinding;
  private Binding<Detector> detectorBinding;

  public PhotoDetector$$InjectAdapter() {
    // A null provide key means PhotoDetector is never constructed by this binding, only
    // member-injected.
    super(null, "members/com.affectiva.android.affdex.sdk.detector.PhotoDetector", false, PhotoDetector.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    imageProcessorBinding = (Binding<ImageProcessor>)linker.requestBinding("com.affectiva.android.affdex.sdk.detector.ImageProcessor", PhotoDetector.class, getClass().getClassLoader());
    // Superclass members come from a library binding that is not required to have any injections.
    detectorBinding = (Binding<Detector>)linker.requestBinding("members/com.affectiva.android.affdex.sdk.detector.Detector", PhotoDetector.class, getClass().getClassLoader(), false, true);
  }

  /**
   * Used internally to get dependencies required to satisfy
   * requests for members of this injectee, or its supertypes.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // ImageProcessor is needed only for field injection, so it goes with the members bindings.
    injectMembersBindings.add(imageProcessorBinding);
    injectMembersBindings.add(detectorBinding);
  }

  /**
   * Injects dependencies into the fields on {@code object}
   * and any supertypes.
   */
  @Override
  public void injectMembers(PhotoDetector object) {
    // Own field first, then superclass members. Each call takes a new ImageProcessor from its
    // non-singleton binding.
    object.imageProcessor = imageProcessorBinding.get();
    detectorBinding.injectMembers(object);
  }

}
