/*
 * Draws a tappable wheel of 25 labeled, filled circles and reports which labels the user has
 * picked. The wheel has a center circle plus eight arms of three circles each, running left,
 * right, up, down and along the four diagonals. Positions are computed once from the view size on
 * the first onDraw and kept in coords. drawAll paints that list, and processEvent hit-tests the
 * same list while keeping the selection flags and the tap-ordered clickedList in step. An image
 * loaded through Glide may be drawn at the top; while it is present, drawing and hit-testing both
 * shift every circle down by imageOffset.
 */
package co.altaro.idinsights.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import co.altaro.idinsights.R;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class Caat extends View {

	/**
	 * One paint reused for every circle; drawAll sets its color from each coordinate's resource
	 * just before drawing that circle.
	 */
	private Paint fillPaint;
	private Paint strokePaint;
	/**
	 * Shared by all labels; drawText changes its size on each call, so its size at any moment is
	 * that of the last label drawn.
	 */
	private Paint textPaint;
	/**
	 * Fills the rectangle drawn behind each label so the text stands out from circle fills and
	 * outlines.
	 */
	private Paint shadowPaint;
	
	/**
	 * One entry per circle, filled once by initCoordinates; list order fixes draw order and
	 * decides which circle wins when tap bounds overlap.
	 */
	private List<CaatCoordinate> coords;
    /**
     * Labels of the selected circles in tap order, never more than two; processEvent keeps it in
     * step with each coordinate's selected flag.
     */
    private List<String> clickedList;
    
    /**
     * Set before the first initCoordinates call, so the 25 circles are added exactly once and
     * later size changes do not move them.
     */
    private boolean coordsInitialized = false;
    /**
     * Becomes true once the Glide load delivers a bitmap; it switches on the image draw and the
     * imageOffset shift in both drawing and hit tests.
     */
    private boolean hasImage = false;
    
    /**
     * Outline widths in pixels for selected and unselected circles.
     */
    private static final float STROKE_SELECTED = 12.0f;
    private static final float STROKE_NOT_SELECTED = 2.0f;
    
    private static final float NOTHING_TEXT_SIZE = 30.0f;
    private static final float INNER_TEXT_SIZE = 30.0f;
    private static final float MIDDLE_TEXT_SIZE = 48.0f;
    private static final float OUTER_TEXT_SIZE = 60.0f;
    
    /**
     * Radii as fractions of the view width; at a width of 1000 px the center, inner, middle and
     * outer circles get radii 90, 55, 70 and 80.
     */
    private static final float CENTER = 0.09f;
    private static final float INNER = 0.055f;
    private static final float MIDDLE = 0.07f;
    private static final float OUTER = 0.08f;
    
    /**
     * Scaled copy of the loaded image, written from the Glide callback.
     */
    Bitmap bitmap = null;
    /**
     * Side length in pixels of the square the loaded image is scaled to, also used to center it
     * horizontally.
     */
    private int imageHeight = 400;
    /**
     * Downward shift for every circle while an image is shown; initCoordinates sets it to ten
     * pixels less than the empty band above the square layout area.
     */
    private float imageOffset;
	
	/**
	 * Two-argument constructor used when the view is inflated from a layout; paints and empty
	 * lists are made here, positions only once the size is known at draw time.
	 */
	public Caat(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		init();
	}
	
	/**
	 * Loads the image at the URL asynchronously as a bitmap; nothing changes until the load
	 * succeeds, after which the scaled bitmap is stored, hasImage is set and a redraw is
	 * requested.
	 */
	public void setEventImage(String imageUrl){

        Glide.with(getContext()).load(imageUrl).asBitmap().
                into(new SimpleTarget<Bitmap>() {
                         @Override
                         public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                             Log.d("devlog", imageHeight + " , " + imageHeight);
                             // Scales to a square of imageHeight on each side regardless of the
                             // source aspect ratio.
                             bitmap = Bitmap.createScaledBitmap(resource, imageHeight, imageHeight, true);
                             hasImage = true;
                             // The redraw picks up both the bitmap and the circle offset.
                             invalidate();
                         }
                     }
                );
    }
	
	/**
	 * Builds the four paints; the text paint is center-aligned so drawText can pass a circle's
	 * center x straight through.
	 */
	private void init() {
		fillPaint = new Paint();
		fillPaint.setStyle(Paint.Style.FILL);
		
		textPaint = new Paint();
		textPaint.setColor(Color.BLACK);
		textPaint.setAntiAlias(true);
		textPaint.setTextAlign(Paint.Align.CENTER);
		textPaint.setTextSize(38.0f);
		
		shadowPaint = new Paint();
		shadowPaint.setStyle(Paint.Style.FILL);
		shadowPaint.setColor(gclr(R.color.wht));
				
		strokePaint = new Paint();
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setColor(Color.BLACK);
		
		coords = new ArrayList<CaatCoordinate>();
        clickedList = new ArrayList<String>();
	}
	
	/**
	 * Circles along each arm touch: every center is the previous center plus the sum of the two
	 * radii. With w = 1000 and h = 1600 the center is (500, 800); annoyance sits at x = 355, which
	 * is 145 px to the left (90 + 55). Anger sits at 230, another 125 px (55 + 70), and rage at
	 * 80, another 150 px (70 + 80).
	 */
	private void initCoordinates(float w, float h) {
		// Top of a w-by-w square centered vertically; the vertical arm is measured from it, so w *
		// 0.5 + center_y equals h / 2. With w = 1000 and h = 1600 it is 300, and imageOffset
		// becomes 290.
		float center_y = (h - w) / 2.0f;
        imageOffset = center_y - 10;

		final float x = w / 2.0f;
		final float y = h / 2.0f;
		
		float cx, cy;
		
		//nothing
		cx = x;
		cy = y;
		// Center circle, not selected at start, with its own text size constant.
		coords.add(new CaatCoordinate(cx, cy, w * CENTER, NOTHING_TEXT_SIZE, "nothing", false, R.color.nothing, 4.0f, 4.0f));

		//annoyance
		float rInner = w * INNER;
		cx = w * 0.35500002f;
		cy = y;
		fillPaint.setColor(gclr(R.color.red_i));
		coords.add(new CaatCoordinate(cx, cy, rInner, INNER_TEXT_SIZE, "annoyance", false, R.color.red_i, 3.0f, 4.1f));
		
		float rMiddle = w * MIDDLE;
		cx = w * 0.22999999f;
		cy = y;
		coords.add(new CaatCoordinate(cx, cy, rMiddle, MIDDLE_TEXT_SIZE, "anger", false, R.color.red_m, 2.5f, 5.9f));
		
		float rOuter = w * OUTER;
		cx = w * 0.08f;
		cy = y;
		coords.add(new CaatCoordinate(cx, cy, rOuter, OUTER_TEXT_SIZE, "rage", false, R.color.red_o, 2.3f, 5.2f));
				
		//apprehension
		cx = w * 0.64500004f;
		// The right arm mirrors the left: 0.645, 0.77 and 0.92 are one minus 0.355, 0.23 and 0.08.
		cy = y;
		coords.add(new CaatCoordinate(cx, cy, rInner, INNER_TEXT_SIZE, "apprehension", false, R.color.dgreen_i, 4.2f, 4.2f));
		
		cx = w * 0.77000004f;
		cy = y;
		coords.add(new CaatCoordinate(cx, cy, rMiddle, MIDDLE_TEXT_SIZE, "fear", false, R.color.dgreen_m, 2.9f, 6.1f));
		
		cx = w * 0.92f;
		cy = y;
		coords.add(new CaatCoordinate(cx, cy, rOuter, OUTER_TEXT_SIZE, "terror", false, R.color.dgreen_o, 2.8f, 6.4f));
		
		//serenity
		cx = x;
		// The upward arm uses the left arm's fractions measured down from the square's top, so at
		// w = 1000 serenity lies 145 px above the center.
		cy = w * 0.35500002f + center_y;
		coords.add(new CaatCoordinate(cx, cy, rInner, INNER_TEXT_SIZE, "serenity", false, R.color.yellow_i, 7.8f, 3.0f));
		
		cx = x;
		cy = w * 0.22999999f + center_y;
		coords.add(new CaatCoordinate(cx, cy, rMiddle, MIDDLE_TEXT_SIZE, "joy", false, R.color.yellow_m, 8.2f, 5.6f));
		
		cx = x;
		cy = w * 0.08f + center_y;
		coords.add(new CaatCoordinate(cx, cy, rOuter, OUTER_TEXT_SIZE, "ecstasy", false, R.color.yellow_o, 7.2f, 6.1f));
		
		//pensiveness
		cx = x;
		// The downward arm mirrors the upward one with one minus each fraction.
		cy = w * 0.64500004f + center_y;
		coords.add(new CaatCoordinate(cx, cy, rInner, INNER_TEXT_SIZE, "pensiveness", false, R.color.dblue_i, 3.7f, 4.1f));
		
		cx = x;
		cy = w * 0.77000004f + center_y;
		coords.add(new CaatCoordinate(cx, cy, rMiddle, MIDDLE_TEXT_SIZE, "sadness", false, R.color.dblue_m, 2.4f, 2.8f));
		
		cx = x;
		cy = w * 0.92f + center_y;
		coords.add(new CaatCoordinate(cx, cy, rOuter, OUTER_TEXT_SIZE, "grief", false, R.color.dblue_o, 2.3f, 5.0f));
		
		//interest
		float ox = w * (moveCenter(CENTER) + moveCenter(INNER));
		// Diagonal arms keep the straight-arm spacing: moveCenter divides each distance by the
		// square root of two, so the x and y offsets together give the same straight-line gap. At
		// w = 1000, ox = oy ≈ 145 / 1.414 ≈ 102.5, which puts interest 145 px up and to the left
		// of the center.
		float oy = w * (moveCenter(CENTER) + moveCenter(INNER));
		
		cx = x - ox;
		cy = y - oy;
		coords.add(new CaatCoordinate(cx, cy, rInner, INNER_TEXT_SIZE, "interest", false, R.color.orange_i, 6.7f, 4.4f));
		
		// Middle diagonal circle: center radius, inner diameter and middle radius, 90 + 110 + 70 =
		// 270 px from the center at w = 1000.
		ox = w * (moveCenter(CENTER) + moveCenter(INNER) * 2 + moveCenter(MIDDLE));
		oy = w * (moveCenter(CENTER) + moveCenter(INNER) * 2 + moveCenter(MIDDLE));
		
		cx = x - ox;
		cy = y - oy;
		coords.add(new CaatCoordinate(cx, cy, rMiddle, MIDDLE_TEXT_SIZE, "anticipation", false, R.color.orange_m, 5.3f, 5.4f));
		
		// Outer diagonal circle: 90 + 110 + 140 + 80 = 420 px from the center, 150 beyond the
		// middle circle, as on the straight arms.
		ox = w * (moveCenter(CENTER) + moveCenter(INNER) * 2 + moveCenter(MIDDLE) * 2 + moveCenter(OUTER));
		oy = w * (moveCenter(CENTER) + moveCenter(INNER) * 2 + moveCenter(MIDDLE) * 2 + moveCenter(OUTER));
		
		cx = x - ox;
		cy = y - oy;
		coords.add(new CaatCoordinate(cx, cy, rOuter, OUTER_TEXT_SIZE, "vigilance", false, R.color.orange_o, 5.7f, 3.6f));
		
		//acceptance
		ox = w * (moveCenter(CENTER) + moveCenter(INNER));
		oy = w * (moveCenter(CENTER) + moveCenter(INNER));
		
		// Up-right arm: the same offsets as up-left with x mirrored.
		cx = x + ox;
		cy = y - oy;
		coords.add(new CaatCoordinate(cx, cy, rInner, INNER_TEXT_SIZE, "acceptance", false, R.color.lgreen_i, 6.8f, 4.3f));
		
		ox = w * (moveCenter(CENTER) + moveCenter(INNER) * 2 + moveCenter(MIDDLE));
		oy = w * (moveCenter(CENTER) + moveCenter(INNER) * 2 + moveCenter(MIDDLE));
		
		cx = x + ox;
		cy = y - oy;
		coords.add(new CaatCoordinate(cx, cy, rMiddle, MIDDLE_TEXT_SIZE, "trust", false, R.color.lgreen_m, 7.2f, 4.3f));
		
		ox = w * (moveCenter(CENTER) + moveCenter(INNER) * 2 + moveCenter(MIDDLE) * 2 + moveCenter(OUTER));
		oy = w * (moveCenter(CENTER) + moveCenter(INNER) * 2 + moveCenter(MIDDLE) * 2 + moveCenter(OUTER));
		
		cx = x + ox;
		cy = y - oy;
		coords.add(new CaatCoordinate(cx, cy, rOuter, OUTER_TEXT_SIZE, "admiration", false, R.color.lgreen_o, 7.6f, 5.5f));
		
		//boredom
		ox = w * (moveCenter(CENTER) + moveCenter(INNER));
		oy = w * (moveCenter(CENTER) + moveCenter(INNER));
		
		// Down-left arm: the y offset is added instead of subtracted.
		cx = x - ox;
		cy = y + oy;
		coords.add(new CaatCoordinate(cx, cy, rInner, INNER_TEXT_SIZE, "boredom", false, R.color.purple_i, 2.8f, 2.6f));
		
		ox = w * (moveCenter(CENTER) + moveCenter(INNER) * 2 + moveCenter(MIDDLE));
		oy = w * (moveCenter(CENTER) + moveCenter(INNER) * 2 + moveCenter(MIDDLE));
		
		cx = x - ox;
		cy = y + oy;
		coords.add(new CaatCoordinate(cx, cy, rMiddle, MIDDLE_TEXT_SIZE, "disgust", false, R.color.purple_m, 3.3f, 5.0f));
		
		ox = w * (moveCenter(CENTER) + moveCenter(INNER) * 2 + moveCenter(MIDDLE) * 2 + moveCenter(OUTER));
		oy = w * (moveCenter(CENTER) + moveCenter(INNER) * 2 + moveCenter(MIDDLE) * 2 + moveCenter(OUTER));
		
		cx = x - ox;
		cy = y + oy;
		coords.add(new CaatCoordinate(cx, cy, rOuter, OUTER_TEXT_SIZE, "loathing", false, R.color.purple_o, 2.4f, 4.5f));
		
		//distraction
		ox = w * (moveCenter(CENTER) + moveCenter(INNER));
		oy = w * (moveCenter(CENTER) + moveCenter(INNER));
		
		// Down-right arm: both offsets are added.
		cx = x + ox;
		cy = y + oy;
		coords.add(new CaatCoordinate(cx, cy, rInner, INNER_TEXT_SIZE, "distraction", false, R.color.lblue_i, 4.1f, 3.9f));
		
		fillPaint.setColor(gclr(R.color.lblue_m));
		
		ox = w * (moveCenter(CENTER) + moveCenter(INNER) * 2 + moveCenter(MIDDLE));
		oy = w * (moveCenter(CENTER) + moveCenter(INNER) * 2 + moveCenter(MIDDLE));
		
		cx = x + ox;
		cy = y + oy;
		coords.add(new CaatCoordinate(cx, cy, rMiddle, MIDDLE_TEXT_SIZE, "surprise", false, R.color.lblue_m, 7.4f, 6.6f));
		
		fillPaint.setColor(gclr(R.color.lblue_o));
		
		ox = w * (moveCenter(CENTER) + moveCenter(INNER) * 2 + moveCenter(MIDDLE) * 2 + moveCenter(OUTER));
		oy = w * (moveCenter(CENTER) + moveCenter(INNER) * 2 + moveCenter(MIDDLE) * 2 + moveCenter(OUTER));
		
		cx = x + ox;
		cy = y + oy;
		coords.add(new CaatCoordinate(cx, cy, rOuter, OUTER_TEXT_SIZE, "amazement", false, R.color.lblue_o, 7.3f, 6.3f));	
	}
	
	/**
	 * Positions are fixed on the first draw, where getWidth and getHeight already hold the
	 * laid-out size; the image is drawn before the circles, so the circles paint over any overlap.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		if (!coordsInitialized) {
			coordsInitialized = true;
			initCoordinates(getWidth(), getHeight());
		} 
		
		if (hasImage) {
            if (bitmap != null) {
                // Centers the square image horizontally, 5 px below the top edge.
                float begin = (getWidth() - imageHeight) / 2;
                canvas.drawBitmap(bitmap, begin, 5.0f, null);
            }
		} 
		drawAll(canvas);
	}
	
	// Diagonal component of a distance, so diagonal circles keep the same spacing
	private float moveCenter(float alpha) {
		// Equals alpha divided by the square root of two; for 0.09 it returns about 0.0636.
		return (float)Math.sqrt(Math.pow(alpha, 2.0) / 2.0);
	}
	
	/**
	 * Resolves a color resource id to its color value; called for each circle on every draw.
	 */
	private int gclr(int resourceMap) {
		return getResources().getColor(resourceMap);
	}
	
	// Vertical offset that centers text on its baseline
	private float fixText(Paint p) {
		// Ascent is negative, so with ascent -28 and descent 7 this returns -10.5, and the caller
		// moves the baseline 10.5 px down.
		return (p.descent() + p.ascent()) / 2.0f;
	}
	
	/**
	 * Draws a label centered on (cx, cy): first a background rectangle as wide as the text plus 2
	 * px on each side and as tall as the text size, then the text itself.
	 */
	private void drawText(Canvas c, String text, float cx, float cy, float size) {
		textPaint.setTextSize(size);
		
		float fw = textPaint.measureText(text) / 2.0f;
		float fh = size / 2.0f;
		
		final float offset = 2.0f;
		
		c.drawRect(cx - (fw + offset), cy + fh, cx + (fw + offset), cy - fh, shadowPaint);
		
		// Subtracting fixText lowers the baseline so the middle of the glyphs, not their baseline,
		// lands on cy.
		c.drawText(text, cx, cy - fixText(textPaint), textPaint);
	}
	
	/**
	 * Two passes: every fill is painted before any outline or label, so a touching neighbour's
	 * fill cannot cover another circle's outline or text.
	 */
	private void drawAll(Canvas canvas) {
		float offset = 0.0f;
		
		if (hasImage) {
			offset = imageOffset;
		} 
		
		for (CaatCoordinate coord : coords) {
			fillPaint.setColor(gclr(coord.getFillColor()));
			canvas.drawCircle(coord.getX(), coord.getY() + offset, coord.getR(), fillPaint);
		}		
		
		for (CaatCoordinate coord : coords) {
		    if (coord.isSelected()) {
		    	strokePaint.setStrokeWidth(STROKE_SELECTED);
		    } else {
		    	strokePaint.setStrokeWidth(STROKE_NOT_SELECTED);
		    }
		    canvas.drawCircle(coord.getX(), coord.getY() + offset, coord.getR(), strokePaint);
		    drawText(canvas, coord.getText(), coord.getX(), coord.getY() + offset, coord.getTextSize());
		}
	}

	

	/**
	 * Handles a tap at view coordinates (ex, ey) and returns the current selection whether or not
	 * anything was hit. A hit on a selected circle deselects it. A hit on an unselected circle
	 * selects it only while fewer than two are selected, so a third pick is ignored.
	 */
	public CaatSelection processEvent(float ex, float ey) {
		float offset = 0.0f;
		if (hasImage) {
			offset = imageOffset;
		}
		
		boolean invalidate = false;
		for (CaatCoordinate coord : coords) {
			float left = coord.getX() - coord.getR();
			float right = coord.getX() + coord.getR();
			float bottom = coord.getY() + coord.getR() + offset;
			float top = coord.getY() - coord.getR() + offset;
			
			// Tests the circle's bounding square rather than its radius, so taps near the square's
			// corners also count; the loop stops at the first match in list order.
			if (ex > left && ex < right && ey > top && ey < bottom) {
				String name = coord.getText();
				boolean found = false;
				for (Iterator<String> nameIterator = clickedList.iterator();
						nameIterator.hasNext();) {
					String nameClicked = nameIterator.next();
					if (nameClicked.equals(name)) {
						nameIterator.remove();
						coord.setSelected(false);
						invalidate = true;
						found = true;
						break;
					}
				}
				
				// The found flag keeps a circle that was just deselected from being added again by
				// the same tap.
				if (!found && clickedList.size() < 2) {
					clickedList.add(name);
					coord.setSelected(true);
					invalidate = true;
				}
				break;
			}
		}
		
		if (invalidate) {
			invalidate();
		} 
		
		// With nothing selected the label is empty and both values are zero.
		if (clickedList.size() == 0) {
			return new CaatSelection("", 0.0f, 0.0f);
		} if (clickedList.size() == 1) {
			float valence = 0.0f;
			float arousal = 0.0f;
			
			// The single selected coordinate supplies its valence and arousal unchanged.
			for (CaatCoordinate coord : coords) {
				if (coord.isSelected()) {
					valence = coord.getValence();
					arousal = coord.getArousal();
					break;
				}
			}
			
			return new CaatSelection(clickedList.get(0), valence, arousal);
		} else {
			// Sums the values of the two selected coordinates in list order and halves them; for
			// example anger (2.5, 5.9) and fear (2.9, 6.1) give valence 2.7 and arousal 6.0.
			float valence = 0.0f;
			float arousal = 0.0f;
			int count = 0;
			for (CaatCoordinate coord : coords) {
				if (coord.isSelected()) {
					count++;
					valence += coord.getValence();
					arousal += coord.getArousal();
					
					if (count == 2) {
						break;
					}
				}
			}
			
			valence /= 2.0f;
			arousal /= 2.0f;
			
			
			// The label joins the names in tap order, so tapping fear first gives "fear & anger".
			return new CaatSelection(clickedList.get(0) + " & " + clickedList.get(1), valence, arousal);
		}
	}
	
	/**
	 * Returned by processEvent: an empty label, one name, or two names joined by " & ", together
	 * with the matching valence and arousal.
	 */
	public class CaatSelection {
		private String selected;
		private float valence;
		private float arousal;
		
		public CaatSelection(String selected, float valence, float arousal) {
			this.selected = selected;
			this.valence = valence;
			this.arousal = arousal;
		}
		
		public String getSelected() {
			return selected;
		}
		public float getValence() {
			return valence;
		}
		public float getArousal() {
			return arousal;
		}
		
		@Override
		public String toString() {
			StringBuilder builder = new StringBuilder();
			builder.append("CaatSelection{");
			builder.append("selected='").append(selected).append('\'');
			builder.append(", valence=").append(valence);
			builder.append(", arousal=").append(arousal);
			builder.append('}');
			return builder.toString();
		}
	}
	
	/**
	 * One circle: center in pixels before any image offset, radius, label and label size, fill
	 * color resource id, the valence and arousal reported when it is picked, and its selection
	 * flag.
	 */
	private class CaatCoordinate {
		private float x;
		private float y;
		private float r;
		private float textSize;
		private String text;
		private boolean isSelected;
		/**
		 * A color resource id, resolved through gclr at draw time.
		 */
		private int fillColor;
		private float valence;
		private float arousal;
		
		public CaatCoordinate(float x, float y, float r, float textSize, String text, boolean isSelected, int fillColor, float valence, float arousal) {
			this.x = x;
			this.y = y;
			this.r = r;
			this.textSize = textSize;
			this.text = text;
			this.isSelected = isSelected;
			this.fillColor = fillColor;
			this.valence = valence;
			this.arousal = arousal;
		}
		
		public float getX() {
			return x;
		}
		public float getY() {
			return y;
		}
		public float getR() {
			return r;
		}
		public float getTextSize() {
			return textSize;
		}
		public String getText() {
			return text;
		}
		
		public boolean isSelected() {
			return isSelected;
		}
		public void setSelected(boolean isSelected) {
			this.isSelected = isSelected;
		}
		public int getFillColor() {
			return fillColor;
		}
		public float getValence() {
			return valence;
		}
		public float getArousal() {
			return arousal;
		}
	}
}
