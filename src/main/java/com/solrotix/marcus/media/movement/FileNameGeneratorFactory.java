/*
 * Creates FileNameGenerator instances from a class name by reflection, falling back to
 * DefaultFileNameGenerator's class name.
 */
package com.solrotix.marcus.media.movement;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

public class FileNameGeneratorFactory {
	
	public static final String DEFAULT_FILE_NAME_GENERATOR =
		"com.solrotix.marcus.media.movement.DefaultFileNameGenerator";
	
	public static FileNameGenerator getDefaultFileNameGenerator()
	throws ClassNotFoundException, InstantiationException, 
    IllegalAccessException
    {
		Class<FileNameGenerator> fileNameGeneratorClass = 
			(Class<FileNameGenerator>) Class.forName(DEFAULT_FILE_NAME_GENERATOR);
		return fileNameGeneratorClass.newInstance();
    }
	
	public static FileNameGenerator getFileNameGenerator(String fileNameGeneratorClassName,
			Class[] classArgs, Object[] instanceArgs) 
	throws ClassNotFoundException, InstantiationException, 
    IllegalAccessException, NoSuchMethodException, InvocationTargetException
    {
		FileNameGenerator fileNameGenerator = null;
		// Only a null or empty name selects the default; a name made only of spaces is not empty
		// and is passed to Class.forName.
		if ( fileNameGeneratorClassName == null || fileNameGeneratorClassName.isEmpty() ) {
			fileNameGeneratorClassName = DEFAULT_FILE_NAME_GENERATOR;
		}
		
		Class<FileNameGenerator> fileNameGeneratorClass = 
			(Class<FileNameGenerator>) Class.forName(fileNameGeneratorClassName);
		
		// If either array is null, the no-argument constructor is used and any arguments given are
		// ignored.
		if ( classArgs == null || instanceArgs == null ) {
			fileNameGenerator = fileNameGeneratorClass.newInstance();
		}
		else {
			// getConstructor finds only a public constructor with exactly these parameter types;
			// instanceArgs must match them in count and order.
			Constructor<FileNameGenerator> constructor = fileNameGeneratorClass.getConstructor(classArgs);
			fileNameGenerator = constructor.newInstance(instanceArgs);
		}
		return fileNameGenerator;
    }

}
