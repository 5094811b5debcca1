/*
 * Lays out and paints a text box: wrapped text inside a framed panel, an optional scroll bar and a
 * row of buttons. The constructor sizes the buttons before it wraps the text, because the number
 * of lines that fit depends on the button height. draw rebuilds the whole box from the stored
 * sizes on every call. It also records each button's centre and reach in buttonRects.
 */
package ui.dialog;

import app.gfx.GameView;
import app.gfx.Painter;
import app.gfx.TextRenderer;

public final class MessageDialog
{
    private int       widthPercent     = 100;
    private int       heightPercent    = 100;
    /**
     * Wrapped text lines. currentLine is the first one shown and visibleLineCount is how many fit.
     */
    private String[]  lines            = null;
    private int       visibleLineCount = 0;
    private int       currentLine      = 0;
    private int       pageIndex        = 0;
    private String[]  buttons          = null;
    /**
     * One row of six ints per button, filled by draw: a constant 1, the centre x and y with the
     * painter origin added, a constant 0, a reach of half the width plus up to half the gap, and
     * the button's index.
     */
    private int[][]   buttonRects      = null;
    private boolean   centered         = false;

    /**
     * Frame colours in draw order: outer line, inner line, box fill, text panel outline, panel
     * fill, text.
     */
    private int[] borderColors = { 0xff434343, 0xffaaaaaa, 0xfff7f7f7, 0xff353535, 0xff555555, 0xffffffff };

    /**
     * Button colours: fill of the other buttons, fill of the first button, other labels, first
     * label, first button's outline.
     */
    private int[] buttonColors = { 0xff929292, 0xff929292, 0xff555555, 0xfefefe, 0xff000000 };
    
    /**
     * Scroll track, then thumb.
     */
    private int[] scrollBarColors = { 0xff888888, 0xffbbbbbb };

    private boolean scrollable;
    /**
     * Pixels the thumb moves per scrolled line. thumbHeight is set so that the thumb at the last
     * scroll position ends exactly at the bottom of the text area.
     */
    private int thumbStep;
    private int thumbHeight;

    private int buttonWidth;
    private int buttonHeight;
    private int textWidth;
    private int textHeight;

    public MessageDialog( int widthPercent, int heightPercent, String text, String[] buttons, boolean centered )
    {
        this.widthPercent = widthPercent;
        this.heightPercent = heightPercent;
        // Buttons must be sized first, because layoutLines subtracts buttonHeight when it works
        // out how many lines fit.
        setButtons( buttons );
        layoutLines( text, centered );
    }

    /**
     * Style 1 selects the button colours, 2 the scroll bar, and any other value the frame. The
     * array must have exactly the target's length (6, 5 or 2); otherwise a message is printed and
     * the colours stay unchanged. Values are copied into the dialog's own array.
     */
    public final void setStyleColors( int style, int colors[] )
    {
        boolean isInvalid = colors == null;
        int[] target = style == 1 ? buttonColors : style == 2 ? scrollBarColors : borderColors;
        if( !isInvalid )
            if( target == null || colors.length != target.length )
                isInvalid = true;
            else
                System.arraycopy( colors, 0, target, 0, target.length );
        if( isInvalid )
            System.out.println( "style array invalid" );
    }

    private void layoutLines( String text, boolean center )
    {
        centered = center;
        // Leaves 37 pixels for frame and padding when a scroll bar is needed. The no-scroll rewrap
        // below uses 30, which is the 7 pixels draw adds for the bar.
        int availableWidth = GameView.viewWidth - 37;
        lines = TextRenderer.wrapText( text, '|', availableWidth * widthPercent / 100 );
        // Lines that fit in the height left after frame and buttons. For example, view height 320,
        // buttons 20, 100 percent and font 12 give (320 - 58) / 12 = 21 lines.
        visibleLineCount = ( GameView.viewHeight - ( 38 + buttonHeight ) ) * heightPercent / 100 / TextRenderer.getFontHeight();
        // When everything fits, the text is rewrapped into the wider space freed by dropping the
        // scroll bar, and every line is shown.
        if ( visibleLineCount >= lines.length )
        {
            scrollable = false;
            availableWidth = GameView.viewWidth - 30;
            lines = TextRenderer.wrapText( text, '|', availableWidth * widthPercent / 100 );
            visibleLineCount = lines.length;
        }
        else
            scrollable = true;
        textWidth = availableWidth * widthPercent / 100;
        // A single line keeps the full wrap width. Several lines shrink the box to the widest one.
        if( lines.length > 1 )
        {
            textWidth = 0;
            for( int i = 0 ; i < lines.length ; i++ )
            {
                int lineW = TextRenderer.stringWidth( lines[i] );
                if( lineW > textWidth )
                    textWidth = lineW;
            }
        }
        textHeight = visibleLineCount * TextRenderer.getFontHeight();
        if( scrollable )
        {
            // With m lines beyond the visible ones, take textHeight 40 and m 9: step 40/10 = 4 and
            // thumb 40 - 36 = 4. That is under 5, so the step becomes 35/9 = 3 and the thumb 40 -
            // 27 = 13.
            thumbStep = textHeight / ( lines.length - visibleLineCount + 1 );
            thumbHeight = textHeight - thumbStep * ( lines.length - visibleLineCount );
            if( thumbHeight < 5 )
            {
                thumbStep = ( textHeight - 5 ) / ( lines.length - visibleLineCount );
                thumbHeight = textHeight - thumbStep * ( lines.length - visibleLineCount );
            }
        }
        // Scrolling restarts at the top after every layout.
        currentLine = 0;
    }

    private void setButtons( String[] buttons )
    {
        this.buttons = buttons;
        pageIndex = 0;
        buttonWidth = 0;
        buttonHeight = 0;
        // With no buttons, width and height stay 0, so no button row is reserved.
        if( this.buttons != null )
        {
            // All buttons share one width: the widest label plus 12 pixels.
            for( int i = 0 ; i < this.buttons.length ; i++ )
            {
                int textWidth = TextRenderer.stringWidth( this.buttons[i] ) + 12;
                if( textWidth > buttonWidth )
                    buttonWidth = textWidth;
            }
            buttonHeight = TextRenderer.getFontHeight() + 4;
            buttonRects = new int[this.buttons.length][6];
        }
    }

    public final void draw( Painter g )
    {
        int borderTop = 7;
        // Outer width is the text plus 30 pixels, with 7 more for a scroll bar. Outer height is
        // the text plus 38 plus the button row.
        int dialogWidth = textWidth + 23 + borderTop + ( scrollable ? 7 : 0 );
        int dialogHeight = textHeight + 14 + 24 + buttonHeight;
        int left = centered ? ( GameView.viewWidth - dialogWidth ) / 2 : 0;
        int top = centered ? ( GameView.viewHeight - dialogHeight ) / 2 : 0;
        Painter.drawRectBox( g, left, top, dialogWidth, dialogHeight, borderColors[0] );
        Painter.drawRectBox( g, left + 1, top + 1, dialogWidth - 2, dialogHeight - 2, borderColors[1] );
        Painter.fillRectColor( g, left + 2, top + 2, dialogWidth - 4, dialogHeight - 4, borderColors[2] );
        // Insets to the text panel, whose height becomes textHeight + 8, leaving 4 pixels above
        // and below the text.
        left += 11;
        top += 11;
        dialogWidth -= 22;
        dialogHeight -= 30 + buttonHeight;
        Painter.drawRectBox( g, left, top, dialogWidth, dialogHeight, borderColors[3] );
        Painter.fillRectColor( g, left + 1, top + 1, dialogWidth - 2, dialogHeight - 2, borderColors[4] );
        left += 4;
        top += 4;
        // Draws from currentLine on, stopping at the visible count or at the end of the text.
        for( int i = 0 ; ( i < visibleLineCount && ( i + currentLine ) < lines.length ) ; i++ )
            TextRenderer.drawString( g, lines[i + currentLine], left, top + TextRenderer.getFontHeight() * i, borderColors[5], 0 );
        if( scrollable )
        {
            int barX = left + textWidth + 4;
            Painter.fillRectColor( g, barX, top, 1, textHeight, scrollBarColors[0] );
            Painter.fillRectColor( g, barX - 1, top + currentLine * thumbStep, 3, thumbHeight, scrollBarColors[1] );
        }
        if( buttons != null )
        {
            top += textHeight + 4 + 8;
            // borderTop is reused for the width left over when the buttons are narrower than the
            // text. That width is split into equal gaps; for example, text 200 and two buttons of
            // 50 give 100 / 3 = 33.
            borderTop = ( textWidth - buttons.length * buttonWidth );
            int spacing = 0;
            if( borderTop > 0 )
                spacing = borderTop / ( buttons.length + 1 );
            // Centres the row on the view when the box is centred, otherwise across the outer box
            // (dialogWidth + 22 undoes the inset). In the example with a view of 240: (240 - 133)
            // / 2 = 53.
            left = ( ( centered ? GameView.viewWidth : dialogWidth + 22 ) - ( buttons.length * buttonWidth + ( buttons.length - 1 ) * spacing ) ) / 2;
            for( int i = 0 ; i < buttons.length ; i++ )
            {
                // The first button is drawn highlighted, with its own fill, label colour and
                // outline.
                if( i == 0 )
                {
                    Painter.fillRectColor( g, left, top, buttonWidth, buttonHeight, buttonColors[1] );
                    Painter.drawRectBox( g, left - 1, top - 1, buttonWidth + 2, buttonHeight + 2, buttonColors[4] );
                    TextRenderer.drawString( g, buttons[i], left + buttonWidth / 2, top + buttonHeight / 2, buttonColors[3], 3 );
                }
                else
                {
                    Painter.fillRectColor( g, left, top, buttonWidth, buttonHeight, buttonColors[0] );
                    TextRenderer.drawString( g, buttons[i], left + buttonWidth / 2, top + buttonHeight / 2, buttonColors[2], 3 );
                }
                int offsetX = g.getOriginX();
                int offsetY = g.getOriginY();
                buttonRects[i][0] = 1;
                buttonRects[i][1] = left + offsetX + buttonWidth / 2;
                buttonRects[i][2] = top + offsetY + buttonHeight / 2;
                buttonRects[i][3] = 0;
                // Reach is capped at the full button width however wide the gap is.
                buttonRects[i][4] = buttonWidth / 2 + Math.min( spacing / 2, buttonWidth / 2 );
                buttonRects[i][5] = i;
                left += buttonWidth + spacing;
            }
        }
    }
}
