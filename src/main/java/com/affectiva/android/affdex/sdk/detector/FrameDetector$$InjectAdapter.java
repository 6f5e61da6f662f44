package com.affectiva.android.affdex.sdk.detector;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A {@code Binding<FrameDetector>} implementation which injects the fields
 * of FrameDetector and calls inject on the superclass Binding.
 */
public final class FrameDetector$$InjectAdapter extends Binding<FrameDetector>
    implements MembersInjector<FrameDetector> {
  private Binding<FrameProcessor> frameProcessorBinding;
  private Binding<Detector> detectorBinding;

  public FrameDetector$$InjectAdapter() {
    // A null provide key means this binding never constructs FrameDetector. It only injects the
    // fields of an existing instance.
    super(null, "members/com.affectiva.android.affdex.sdk.detector.FrameDetector", false, FrameDetector.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    frameProcessorBinding = (Binding<FrameProcessor>)linker.requestBinding("com.affectiva.android.affdex.sdk.detector.FrameProcessor", FrameDetector.class, getClass().getClassLoader());
    // The trailing false, true request the superclass members as a library binding that is not
    // required to have any injections.
    detectorBinding = (Binding<Detector>)linker.requestBinding("members/com.affectiva.android.affdex.sdk.detector.Detector", FrameDetector.class, getClass().getClassLoader(), false, true);
  }

  /**
   * Used internally to get dependencies required to satisfy
   * requests for members of this injectee, or its supertypes.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Both bindings are needed only for member injection. Nothing is needed to construct
    // FrameDetector.
    injectMembersBindings.add(frameProcessorBinding);
    injectMembersBindings.add(detectorBinding);
  }

  /**
   * Injects dependencies into the fields on {@code object}
   * and any supertypes.
   */
  @Override
  public void injectMembers(FrameDetector object) {
    // The class's own field is set before the superclass members are injected.
    object.frameProcessor = frameProcessorBinding.get();
    detectorBinding.injectMembers(object);
  }

}
