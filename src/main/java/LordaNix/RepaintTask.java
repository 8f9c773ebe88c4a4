/*
 * Timer task that requests a repaint of its canvas on each run; GameCanvas schedules it every 100
 * ms.
 */
package LordaNix;

import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;

public class RepaintTask extends TimerTask{
    
    Canvas canvas;
    
    public RepaintTask(Canvas canvas){
      this.canvas = canvas;
    }

    public void run() {
        canvas.repaint();
    }


}
