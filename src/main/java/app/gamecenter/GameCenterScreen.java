/*
 * Shows a full-screen view that registers two hit regions near the bottom corners, paints a filled
 * background with a message dialog under a shifted origin, and creates an SMS helper on first
 * request to return its game center URL.
 */
package app.gamecenter;

import app.gfx.AppHost;
import app.gfx.GameView;
import app.gfx.HitTarget;
import app.gfx.Painter;
import ui.dialog.DialogMenu;
import ui.dialog.MessageDialog;

import com.qq.sms.QQSMS;

public final class GameCenterScreen extends GameView
{
    private int     lastIndex = 0;
    public MessageDialog  dialog = null;
    private DialogMenu    menu = null;
    private QQSMS         sms = null;

    public GameCenterScreen( GameView previousScreen )
    {
        // 开启全屏
        enableFullScreen( true );
        // 初始化热区
        int targets[][] = {
                { 0, 0, viewHeight - 100, 100, viewHeight, 5 },
                { 0, viewWidth - 100, viewHeight - 100, 100, 100, 6 },
        };
        hitTarget = new HitTarget( targets );
        // 创建对话框
        dialog = new MessageDialog( 100, 100, "", new String[] { "确定", "返回" }, true );
    }

    @Override
    protected final void onStart()
    {
    }

    @Override
    protected final void update()
    {
    }

    @Override
    protected final void paint( Painter g )
    {
        // The offset is half the gap between design and view size; with a design width of 480 and
        // a view width of 400, x shifts by 40.
        g.setOrigin( ( designWidth - viewWidth ) / 2, ( designHeight - viewHeight ) / 2 );
        Painter.fillRectColor( g, 0, 0, viewWidth, viewHeight, 0 );
        dialog.draw( g );
        // Restores the origin so later painting is not shifted.
        g.resetOrigin();
    }
    
    public final String getGameCenterUrl() {
    	// The helper is created on the first call and reused on later calls.
    	if( sms == null )
    		sms = new QQSMS( AppHost.get() );
    	return sms.getGameCenterUrl();
    }
}
