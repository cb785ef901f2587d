/*
 * Listens for touches on a CurtainLayout and shifts drag events. A press sets a one-unit offset
 * whose axis and sign come from the owner's orientation and side, or no offset when the owner is
 * fixed. Later events are moved by that offset, then passed to the owner's gesture detector. If a
 * release goes unconsumed, the owner's settle task is posted.
 */
package com.solsalio.View;

import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

final class PanelTouchHandler
  implements View.OnTouchListener
{
  int offsetX;
  int offsetY;
  boolean dragging;
  final CurtainLayout owner;

  PanelTouchHandler(CurtainLayout curtain)
  {
    this.owner = curtain;
  }

  @Override
  public final boolean onTouch(View v, MotionEvent event)
  {
    Log.d("Panel2", "state: " + this.owner.state + " x: " + event.getX() + " y: " + event.getY());
    int action = event.getAction();
    if (action == MotionEvent.ACTION_DOWN)
    {
      this.offsetX = 0;
      this.offsetY = 0;
      if (!this.owner.fixed)
      {
        if (this.owner.orientation == 1)
          this.offsetY = (this.owner.side == 0 ? -1 : 1);
        else
          this.offsetX = (this.owner.side == 2 ? -1 : 1);
      }
      this.dragging = true;
    }
    else
    {
      // On the first move after a press, scale the offset, report it, then shift events back by it
      if (this.dragging)
      {
        this.owner.settle();
        // The int is multiplied in place: a unit of 1 with scaleX 40 reports 40, then -40 is
        // applied to this and each later event until the next press.
        this.offsetX *= this.owner.scaleX;
        this.offsetY *= this.owner.scaleY;
        this.owner.dragCallback.onDrag(this.offsetX, this.offsetY);
        this.dragging = false;
        this.offsetX = (-this.offsetX);
        this.offsetY = (-this.offsetY);
      }
      event.offsetLocation(this.offsetX, this.offsetY);
    }
    if (!this.owner.gestureDetector.onTouchEvent(event) && action == MotionEvent.ACTION_UP)
      this.owner.post(this.owner.settleTask);
    // Returning false leaves the event for the view's own handling.
    return false;
  }
}
