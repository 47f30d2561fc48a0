/**
 * Calls DataReader.tick, then sleeps 250 ms, repeating until another thread clears the volatile
 * running flag; an interrupt only cuts a sleep short.
 */
public final class TickLoop implements Runnable
{
    private DataReader engine;  public volatile boolean running = true;
    
    private TickLoop()
    {
    }
    
    public TickLoop(DataReader engine)
    {
		this.engine = engine;
    }
    
    public final void run()
    {
		while (this.running)
        {
			DataReader.tick();
            try
            {
				Thread.sleep(250L);
            }
            catch (InterruptedException ex) { }
        }
    }
}
