/*
 * Draws an image span's drawable centred on the middle of the text line rather than sitting on the
 * baseline, by moving the canvas before drawing.
 */
package unnamed;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.style.ImageSpan;

/**
 * 画自己的ImageSpan 当图片和文字共存的时候消除ImageSpan自带的偏移。
 *
 */
public class CenterImageSpan extends ImageSpan {

	public CenterImageSpan(Drawable drawable) {
		super(drawable);
	}

	/**
	 * 绘制时将Drawable在当前文字行内垂直居中。getDrawable().getBounds()是图片实际大小
	 */
	@Override
	public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom,
			Paint paint) {
		Drawable drawable = getDrawable();
		Paint.FontMetricsInt fm = paint.getFontMetricsInt();
		// Centre of the glyph box around baseline y, minus half the drawable height; e.g. y=100,
		// ascent=-30, descent=8, bottom=20 gives 89-10=79.
		y = (y + fm.descent + y + fm.ascent) / 2 - drawable.getBounds().bottom / 2;
		canvas.save();
		canvas.translate(x, y); // 首先将位置移动到所需要的位置
		drawable.draw(canvas);
		canvas.restore(); // 恢复画布状态
	}
}
