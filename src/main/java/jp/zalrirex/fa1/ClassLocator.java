package jp.zalrirex.fa1;

/**
 * Class ClassLocator finds the classes that ObjectFactory creates by their names.
 */
public class ClassLocator
{
	public static Class findClass(String className) throws ClassNotFoundException
	{
		return Class.forName(className);
	}
}
