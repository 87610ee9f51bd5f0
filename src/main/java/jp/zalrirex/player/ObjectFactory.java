package jp.zalrirex.player;

/**
 * Class ObjectFactory creates objects by their class names,
 * returning null if that fails.
 */
public class ObjectFactory
{
	public static Object createInstance(String className)
	{
		Object instance;
		
		try
		{
			instance = jp.zalrirex.fa1.ClassLocator.findClass(className).newInstance();
		}
		catch(Exception ex)
		{
			instance = null;
		}
		
		return instance;
	}
}
