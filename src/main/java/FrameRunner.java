/**
 * Each run makes one call to the static DataReader.tick method.
 */
public final class FrameRunner implements Runnable
{
  private FrameRunner()
  {
  }

  public FrameRunner(final DataReader dataReader)
  {
  }

  public final void run()
  {
    DataReader.tick();
  }
}
