/*
 * Attribute keys for events, kept as String constants. Most values equal their constant names, but
 * ANSWER_TEXT, ANSWER_SCALE and ANSWER_GRID map to LIST, SCALE and GRID, so code should compare
 * against the constant rather than retype its name.
 */
package co.altaro.idinsights.server;

public interface EventAttrs {

    String RANDOMIZE = "RANDOMIZE";
    String YOUTUBE_VIDEO = "YOUTUBE_VIDEO";
    String PRODUCT_SCALE = "PRODUCT_SCALE";
    String SHOW_QUESTION = "SHOW_QUESTION";
    String ANSWER_TEXT = "LIST";
    String ANSWER_SCALE = "SCALE";
    String ANSWER_GRID = "GRID";
    String SCALE_UPPER_BOUND = "SCALE_UPPER_BOUND";
    String GRID_COLUMN_COUNT = "GRID_COLUMN_COUNT";
    String IMAGE = "IMAGE";
    String VIDEO = "VIDEO";
    String CAPTURE_VIDEO = "CAPTURE_VIDEO";
    String USE_YOUTUBE_VIDEO = "USE_YOUTUBE_VIDEO";
    String USE_PRODUCT_IMAGE = "USE_PRODUCT_IMAGE";
    String OPEN_ENDED_REQUIRED = "OPEN_ENDED_REQUIRED";
    String RANDOMIZE_ANSWERS = "RANDOMIZE_ANSWERS";
    String ANSWER_SET_ID = "ANSWER_SET_ID";
    String SHOW_ANSWERS_AS = "SHOW_ANSWERS_AS";
    String FIRST_IN_SET_ONLY = "FIRST_IN_SET_ONLY";
    String FIRST_ONLY = "FIRST_ONLY";
    String IMAGE_HAS_TIMER = "IMAGE_HAS_TIMER";
    String IMAGE_DURATION = "IMAGE_DURATION";
}
