/*
 * MIDlet entry point: the first start creates one DataReader, shows it and runs it on its own
 * thread; later starts show it again, and pause and destroy go to DataReader's static methods.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class FinalFantasy extends MIDlet
{
    public static DataReader game;
    public static Display display;
    
    public final void startApp()
    {
		// Static fields outlive a pause, so a restart reuses the running instance rather than
		// starting another thread.
		if (FinalFantasy.game == null)
        {
			FinalFantasy.display = Display.getDisplay(this);
            FinalFantasy.game = new DataReader(this, FinalFantasy.display);
			FinalFantasy.display.setCurrent(FinalFantasy.game);
            new Thread(FinalFantasy.game).start();
        }
		else
        {
			FinalFantasy.display = Display.getDisplay(this);
			FinalFantasy.display.setCurrent(FinalFantasy.game);
        }
    }
    
    public final void pauseApp()
    {
		if ((DataReader.pauseDepth <= 0) && (FinalFantasy.game != null))
        {
			DataReader.pause();
        }
    }
    
    public final void destroyApp(boolean unconditional)
    {
		if (FinalFantasy.game != null)
        {
			DataReader.destroy();
        }
    }
}
