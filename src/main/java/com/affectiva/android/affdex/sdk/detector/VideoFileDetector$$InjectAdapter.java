package com.affectiva.android.affdex.sdk.detector;

import com.affectiva.android.affdex.sdk.decoder.FrameDecoder;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A {@code Binding<VideoFileDetector>} implementation which injects the fields
 * of VideoFileDetector and calls inject on the superclass Binding.
 */
public final class VideoFileDetector$$InjectAdapter extends Binding<VideoFileDetector>
    implements MembersInjector<VideoFileDetector> {
  private Binding<FrameProcessor> processorBinding;
  private Binding<FrameDecoder.FrameDecoderFactory> decoderFactoryBinding;
  private Binding<Detector> detectorBinding;

  public VideoFileDetector$$InjectAdapter() {
    // A null provide key means VideoFileDetector is only member-injected here, never constructed.
    super(null, "members/com.affectiva.android.affdex.sdk.detector.VideoFileDetector", false, VideoFileDetector.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    processorBinding = (Binding<FrameProcessor>)linker.requestBinding("com.affectiva.android.affdex.sdk.detector.FrameProcessor", VideoFileDetector.class, getClass().getClassLoader());
    // The nested factory is looked up by its binary name, which uses '$'.
    decoderFactoryBinding = (Binding<FrameDecoder.FrameDecoderFactory>)linker.requestBinding("com.affectiva.android.affdex.sdk.decoder.FrameDecoder$FrameDecoderFactory", VideoFileDetector.class, getClass().getClassLoader());
    // Superclass members come from a library binding that is not required to have any injections.
    detectorBinding = (Binding<Detector>)linker.requestBinding("members/com.affectiva.android.affdex.sdk.detector.Detector", VideoFileDetector.class, getClass().getClassLoader(), false, true);
  }

  /**
   * Used internally to get dependencies required to satisfy
   * requests for members of this injectee, or its supertypes.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All three bindings are member dependencies; none is needed for construction.
    injectMembersBindings.add(processorBinding);
    injectMembersBindings.add(decoderFactoryBinding);
    injectMembersBindings.add(detectorBinding);
  }

  /**
   * Injects dependencies into the fields on {@code object}
   * and any supertypes.
   */
  @Override
  public void injectMembers(VideoFileDetector object) {
    // Own fields are filled before superclass members. Each injection gets a new FrameProcessor
    // from its non-singleton binding.
    object.processor = processorBinding.get();
    object.decoderFactory = decoderFactoryBinding.get();
    detectorBinding.injectMembers(object);
  }

}
