package com.meltalia.cartoon;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.widget.ImageView;
import android.widget.Scroller;

/**
 * Image view that pans a bitmap by drag and fling. Horizontal swipes are reported to the owning
 * activity as page switches.
 */
public class BrowserView extends ImageView {

	/** Buffered image directly drawn onto this control */
	private Bitmap buffer = null;

	/** Canvas used for drawing on the bitmap buffer */
	private Canvas bufferCanvas = null;

	/** Currently visible browser image */
	private Bitmap image = null;

	/** Whether the user is currently dragging the image */
	private boolean dragging = false;

	/** Whether the image height exceeds the display's available height */
	private boolean scrollable = true;

	/** Touch-down X coordinate */
	private float touchDownX = 0.0f;

	/** Touch-down Y coordinate */
	private float touchDownY = 0.0f;

	/** Y coordinate of the last move event */
	private float lastTouchY = 0.0f;

	/** The activity owning this control */
	private BrowserActivity activity = null;

	/** Height of the phone's screen */
	private int screenHeight = 800;

	/** Width of the phone's screen */
	private int screenWidth = 480;

	/** Tracks the movement speed of the user's finger */
	private VelocityTracker velocityTracker = null;

	/** Scroller used for scrolling and paging through the browser image */
	private Scroller scroller = null;

	/** Offset of the browser image on the x axis */
	private float imageOffsetX = 0.0f;

	/** Offset of the browser image on the y axis */
	private float imageOffsetY = 0.0f;
	private Context m_context;

	/**
	 * Initializes a new instance of the BrowserView class
	 */
	public BrowserView(Context context, BrowserActivity activity) {
		super(context);
		m_context = context;
		// The context must be an Activity, because the display metrics are read through its window
		// manager. Any other Context throws ClassCastException here.
		DisplayMetrics dm = new DisplayMetrics();
		((Activity) m_context).getWindowManager().getDefaultDisplay()
				.getMetrics(dm);
		// The screen size captured here sizes the drag buffer. refreshDisplay and setImageDrawable
		// rebuild the buffer whenever the metrics differ.
		screenWidth = dm.widthPixels;
		screenHeight = dm.heightPixels;

		// Take owning activity as the notification target for events
		this.activity = activity;

		// Initialize the scroller
		this.scroller = new Scroller(context);

		// Initialize the bitmap buffer
		this.buffer = Bitmap.createBitmap(screenWidth, screenHeight,
				Bitmap.Config.RGB_565);
		this.bufferCanvas = new Canvas(this.buffer);
	}

	/**
	 * Recreates the bitmap buffer
	 */
	private void recreateBuffer() {
		// RGB_565 has no alpha channel. The drag path fills the buffer with white before each
		// frame, so no earlier frame shows through.
		this.buffer = Bitmap.createBitmap(screenWidth, screenHeight,
				Bitmap.Config.RGB_565);
		this.bufferCanvas = new Canvas(this.buffer);
	}

	/**
	 * Called when the user performed a control interaction
	 */
	@Override
	public boolean onTouchEvent(MotionEvent e) {
		// Create a velocity tracker if we don't have one
		if (this.velocityTracker == null)
			this.velocityTracker = VelocityTracker.obtain();

		// Let the velocity tracker analyze the current movement
		this.velocityTracker.addMovement(e);

		boolean handled = true;
		float yVel = 0.0f;

		// Take action depending on the touch action
		// Direct X/Y coordinates are ok since only one finger is supported
		float curX = e.getX();
		float curY = e.getY();
		switch (e.getAction()) {

		// Finger pressed on the control
		case MotionEvent.ACTION_DOWN:
			// Nothing to drag without an image
			if (this.image == null)
				break;

			// If the image height is below the screen height, no scrolling is
			// performed
			this.scrollable = true;
			// An image exactly as tall as the screen also counts as not scrollable, so vertical
			// finger travel is ignored while dragging.
			if (this.image.getHeight() <= screenHeight)
				this.scrollable = false;

			// A running fling stops here, so it no longer moves the image under the finger
			this.scroller.forceFinished(true);

			// Remember where the finger went down
			this.dragging = true;
			this.touchDownX = e.getX();
			this.touchDownY = e.getY();
			break;

		// Finger let go of the control
		case MotionEvent.ACTION_UP:
			// Finger is no longer dragging around
			this.dragging = false;

			// A long horizontal swipe switches the page
			if (curX - this.touchDownX > 64) {
				// More than 64 px of rightward travel switches with 1, and more than 64 px
				// leftward switches with 2. These checks come before the 8 px test, so a swipe
				// never toggles the buttons.
				this.activity.hideButtons();
				this.activity.switchPage(1, this);
			} else if (curX - this.touchDownX < -64) {
				this.activity.hideButtons();
				this.activity.switchPage(2, this);
			} else if (Math.abs(curX - this.touchDownX) > 8
					|| Math.abs(curY - this.touchDownY) > 8) {
				// Travel over 8 px on either axis counts as a drag. Anything smaller falls through
				// to the tap branch, which toggles the buttons.
				if (this.image != null) {
					// Compute current velocity
					this.velocityTracker.computeCurrentVelocity(1000);
					yVel = this.velocityTracker.getYVelocity();

					int velocityY = (int) yVel;

					// Scroll through the image if the height is not smaller
					// than the display area
					if (this.scrollable == true) {
						// The drag distance is committed to imageOffsetY and then clamped to
						// [-(imageHeight - screenHeight), 0]. For example, a 2000 px image on an
						// 800 px screen gives [-1200, 0].
						this.imageOffsetY += curY - this.touchDownY;

						if (this.imageOffsetY >= 0f)
							this.imageOffsetY = 0f;

						if (this.imageOffsetY < -(this.image.getHeight() - screenHeight))
							this.imageOffsetY = -(this.image.getHeight() - screenHeight);
					}

					// Velocity high enough for kinetic scrolling?
					if ((velocityY > 500 || velocityY < -500)
							&& this.scrollable == true && this.scroller.isFinished()) {
						int finalTargetDistance = 0;
						boolean doScroll = false;

						// If the image is being scrolled down, find out how far
						// it can be scrolled
						if (velocityY > 0) {
							if (this.imageOffsetY < 0) {
								// The distance is capped at one screen width. For example, an
								// offset of -300 with a width of 480 scrolls 300 px, back to the
								// top.
								if (this.imageOffsetY <= -screenWidth)
									finalTargetDistance = screenWidth;
								else
									finalTargetDistance = (int) (-this.imageOffsetY);

								doScroll = true;
							}
						}

						// If the image is being scrolled up, check where it can
						// be scrolled to
						else {
							if (this.imageOffsetY < 0
									&& this.imageOffsetY > -(this.image
											.getHeight() - screenHeight)) {
								// The distance is the negative of what remains below the screen.
								// For example, a 2000 px image, an 800 px screen and an offset of
								// -400 give -800; because 800 >= 800, it is capped at -480 on a
								// 480 px wide screen.
								finalTargetDistance = (int) -(this.image
										.getHeight()
										- (-this.imageOffsetY) - screenHeight);

								if (this.image.getHeight() - (-this.imageOffsetY)
										- screenHeight >= screenHeight)
									finalTargetDistance = (int) (-screenWidth);

								doScroll = true;
							}
						}

						// Start an animation for scrolling through the image
						if (doScroll == true) {
							// The duration is 1000 ms per screen width travelled. For example, 300
							// px on a 480 px wide screen takes 625 ms.
							int timeLength = (int) (Math
									.abs((double) finalTargetDistance
											/ screenWidth) * 1000);

							this.scroller
									.startScroll(
											0,
											(int) this.imageOffsetY,
											0,
											finalTargetDistance,
											timeLength);
						}

						invalidate();
					} else
						invalidate();

				}
			}

			// Finger was just tapped on, but not slid around
			else
				this.activity.toggleButtons();
			break;

		// User slid the finger around
		case MotionEvent.ACTION_MOVE:
			// A move is drawn only when Y changed since the previous move. A stored Y of exactly 0
			// also skips drawing.
			if (this.lastTouchY != 0.0
					&& Math.abs(this.lastTouchY - curY) > 0.0f) {
				if (this.image == null)
					break;

				// Let the image follow the user's finger
				if (this.dragging == true) {
					// Moves render into the off-screen buffer, which onDraw shows only while
					// dragging. X always follows the finger; Y follows only when the image is
					// scrollable.
					this.bufferCanvas.drawColor(Color.WHITE);
					this.bufferCanvas.drawBitmap(this.image, (curX - this.touchDownX)
							+ this.imageOffsetX,
							((this.scrollable == false ? 0f
									: curY - this.touchDownY) + this.imageOffsetY),
							null);
					invalidate();
				}
			}

			// Save the Y coordinate of the current touch
			this.lastTouchY = curY;
			break;

		// A cancelled gesture ends the drag, so the image is drawn again instead of the buffer
		case MotionEvent.ACTION_CANCEL:
			this.dragging = false;
			invalidate();
			handled = super.onTouchEvent(e);
			break;

		default:
			// All other actions go to ImageView, and dragging is not cleared on this path.
			handled = super.onTouchEvent(e);
			break;
		}

		// Tell Android whether we handled the event
		return handled;

	}

	/**
	 * Refreshes the browser display
	 */
	public final void refreshDisplay() {
		DisplayMetrics dm = new DisplayMetrics();
		((Activity) m_context).getWindowManager().getDefaultDisplay()
				.getMetrics(dm);
		if (screenWidth != dm.widthPixels || screenHeight != dm.heightPixels) {
			screenWidth = dm.widthPixels;
			screenHeight = dm.heightPixels;
			this.recreateBuffer();
		}
		// The view's own bitmap is the buffer, not the browser image, so the override that
		// takes a drawable as the browser image is passed by.
		super.setImageDrawable(new BitmapDrawable(getResources(), this.buffer));
	}

	/**
	 * Periodically called by Android to query the current scroll offset
	 */
	@Override
	public void computeScroll() {
		// While a fling runs, the scroller drives imageOffsetY, and postInvalidate keeps frames
		// coming until it finishes.
		if (this.scroller.computeScrollOffset() == true) {
			this.imageOffsetY = this.scroller.getCurrY();
			postInvalidate();
		}
	}

	/**
	 * Sets the drawable object to display
	 */
	@Override
	public void setImageDrawable(Drawable bitmap) {
		DisplayMetrics dm = new DisplayMetrics();
		((Activity) m_context).getWindowManager().getDefaultDisplay()
				.getMetrics(dm);
		if (screenWidth != dm.widthPixels || screenHeight != dm.heightPixels) {
			screenWidth = dm.widthPixels;
			screenHeight = dm.heightPixels;
			this.recreateBuffer();
		}
		if (bitmap != null) {
			// A drawable that is not a BitmapDrawable throws ClassCastException. A null drawable
			// keeps the previous image but still resets both offsets.
			this.image = ((BitmapDrawable) bitmap).getBitmap();
		}
		this.imageOffsetX = 0f;
		this.imageOffsetY = 0f;

		// Compute X offset for centered drawing
		if (bitmap != null && this.image.getWidth() <= screenWidth)
			this.imageOffsetX = ((screenWidth - this.image.getWidth()) / 2);

		// Images taller than the screen start at the top, and shorter ones are centered
		// vertically.
		if (bitmap == null || this.image.getHeight() > screenHeight)
			this.imageOffsetY = 0.0f;
		else
			this.imageOffsetY = ((screenHeight - this.image.getHeight()) / 2);
		super.setImageDrawable(bitmap);
	}

	@Override
	protected void onDraw(Canvas canvas) {

		if (this.dragging && this.buffer != null) {
			canvas.drawBitmap(this.buffer, 0, 0, null);
		} else if (this.image != null) {
			canvas.drawBitmap(this.image, this.imageOffsetX,
					this.imageOffsetY, null);
		}

	}
}
