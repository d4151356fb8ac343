package org.fenlalor.dams.content_importer.utils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.configuration2.Configuration;
import org.apache.commons.configuration2.FileBasedConfiguration;
import org.apache.commons.configuration2.PropertiesConfiguration;
import org.apache.commons.configuration2.builder.FileBasedConfigurationBuilder;
import org.apache.commons.configuration2.builder.fluent.Parameters;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is used to handle functionality of the properties files by the ingestor.
 */
public class Config
{
	private static final Logger log = LoggerFactory.getLogger(Config.class);

	/**
	 * This method is used to load a Apache Commons Java configuration object.
	 * The Java configuration can then be used to load or compare values.
	 *
	 * @param propsFile The file to attempt to load. If all or part of the loading fails, a null
	 * configuration will be returned
	 *
	 * @return The Java configuration object or null if not able to load full properties file.
	 */
	public static Configuration load ( File propsFile )
	{
		Parameters params = new Parameters();
		Configuration config = null;

		if ( propsFile != null )
		{
			try
			{
				log.debug("Loading Properties");
				FileBasedConfigurationBuilder<FileBasedConfiguration> builder = new FileBasedConfigurationBuilder<FileBasedConfiguration>(
						PropertiesConfiguration.class)
						.configure(params.properties()
								.setFile(propsFile));

				config = builder.getConfiguration();

				log.debug("Loaded Properties.");
			}
			catch ( NullPointerException npe )
			{
				log.debug("Properties file not loaded since it was not passed to the method.");
			}
			catch ( Exception e )
			{
				log.error("Failed to load configuration due to error: {}" , ExceptionUtils.getRootCauseMessage(e));
			}
		}

		return config;
	}

	/**
	 * This transforms a passed in commons configuration into a usable properties map.
	 * The method is built to scan properties and passed in value mappings.
	 *
	 * @param config The Java configuration file to use for mapping/
	 *
	 * @return Map of transform values
	 */
	public static Map<String, Map<String, String>> getTransformationMap ( Configuration config)
	{
		log.debug("Getting transformation Map:");
		Map<String, Map<String, String>> propertiesMap = new HashMap<String, Map<String, String>>();
		List<Integer> indxList = new ArrayList<>();

		if ( config != null )
		{
			log.trace("Config not null so will perform property map generation.");
			// Process properties file to extract the column indexes of the transform entries.
			propertiesMap = new HashMap<String, Map<String, String>>();
			Iterator<String> propertyKeys = config.getKeys("transform.column");

			while ( propertyKeys.hasNext() )
			{
				String val = null;
				String key = propertyKeys.next();
				try
				{
					// A key repeated in a properties file comes back as a List, so the String cast
					// fails. That is why this case is reported as duplicate keys.
					val = (String) config.getProperty(key);
				}
				catch ( java.lang.ClassCastException cce )
				{
					throw new RuntimeException("Cannot load properties: Duplicate property keys found.");
				}

				// find() also matches sub-keys such as transform.column.3.key.0, so one index is
				// seen many times. indxList keeps each index once, in the order it was first seen.
				Matcher m = Pattern.compile("(transform\\.column\\.)+([0-9]{1,3})+").matcher(key);

				log.trace("   Comparing \"{}\"=>\"{}\"" , key , val);

				if ( m.find() )
				{
					Integer indx = Integer.decode(m.group(2));
					log.trace("    Found Index: {}" , indx);
					if (!indxList.contains(indx))
					{
						indxList.add(indx);
					}
				}
			}

			log.debug("      Processing mappings");

			for ( Integer indx : indxList )
			{
				String column = (String) config.getProperty("transform.column." + indx);
				Map<String, String> mappings = new HashMap<>();
				int i = 0;

				log.debug("         {}" , column);

				// Pairs are read from .key.0 upward and stop at the first missing number. A gap
				// (0, 1, 3) drops pair 3 and everything after it.
				while ( config.containsKey("transform.column." + indx + ".key." + i) )
				{
					String key = (String) config.getProperty("transform.column." + indx + ".key." + i);
					// A missing .value.N is stored as a null value.
					String value = (String) config.getProperty("transform.column." + indx + ".value." + i);

					log.debug("            {}=>{}" , key , value);

					mappings.put(key, value);

					i++;
				}

				propertiesMap.put(column, mappings);
			}
		}

		log.debug("Done generating transformation map.");

		return propertiesMap;
	}

	/**
	 * This will create a map of simple values that are being replaced
	 *
	 * @param config The Java configuration file to use for mapping/
	 *
	 * @return The replacement map
	 */
	public static Map<String, String> getReplacementMap ( Configuration config )
	{
		log.debug("Getting replacement Map:");

		Map<String, String> propertiesMap = new HashMap<String, String>();

		if ( config != null )
		{
			log.trace("Config not null so will perform property map generation.");

			Iterator<String> propertyKeys = config.getKeys("replacement.column");
			while ( propertyKeys.hasNext() )
			{
				String key = propertyKeys.next();
				String val = null;

				val = (String) config.getProperty(key);

				Matcher m = Pattern.compile("(replacement\\.column\\.)+([0-9]{1,3})+(\\.)+(key|value)+$").matcher(key);

				log.trace("   Comparing \"{}\"=>\"{}\"" , key , val);
				if ( m.find() )
				{
					Integer indx = Integer.decode(m.group(2));
					log.trace("        Added \"{}\"=>\"{}\"" , key , val);
					// Both the .key and the .value entry of N match here, so the same pair is put
					// twice; the second put does no harm.
					propertiesMap.put((String) config.getProperty("replacement.column." + indx + ".key"), (String) config.getProperty("replacement.column." + indx + ".value"));
				}
			}

			log.debug("      Processing mappings");

		}

		log.debug("Done generating replacement map.");

		return propertiesMap;
	}

}
