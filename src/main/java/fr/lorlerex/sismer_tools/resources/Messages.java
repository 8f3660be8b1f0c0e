/*
 * Exposes localized message texts from one properties bundle. When the class loads, a static
 * initializer uses reflection to copy each bundle entry into the public static field of the same
 * name, so callers read messages as plain fields. getString serves any key directly from the
 * bundle and marks missing keys instead of failing.
 */
package fr.lorlerex.sismer_tools.resources;

import java.lang.reflect.Field;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Messages {
    /**
     * Base name of the bundle read both by the static initializer and by getString.
     */
    private static final String BUNDLE_NAME = "fr.lorlerex.sismer_tools.resources.messages"; //$NON-NLS-1$
	
	public static String warning_bodcV1;

	public static String error_BODC_term_not_found;

	public static String error_BODC_ReplacedByTerm_not_found;

	public static String error_parse_object_parameter;

	public static String error_get_label_parameter;
	public static String error_parse_unit;

	public static String warningDownloadListFromWeb;

	public static String warningDownloadMappingFromWeb;

	public static String errorDownloadListFromWeb;

	public static String errorDownloadMappingFromWeb;

	public static String deprecationNotChecked_noMapping;

	public static String bodcTermDeprecated;

	public static String bodcReplacementInSDNReference;

	public static String generatedBy;

	public static String downloadBODCTry;

	public static String downloadBODCSuccess;

	public static String downloadBODCError;
	
	  /**
	   * Runs once when the class loads. Each public field whose name is a key in the bundle
	   * receives that entry's value, so a field name must equal its key exactly; fields with no
	   * matching key stay null.
	   */
	  static
	    {
	        // initialize resource bundle
	        ResourceBundle rs = ResourceBundle.getBundle(BUNDLE_NAME);
	        Class<?> c = Messages.class;
	        Field[] fields = c.getFields();

	        for (Field f: fields)
	        { 
	            // Checking the key first avoids the MissingResourceException that getObject throws
	            // for absent keys.
	            if (rs.containsKey(f.getName()))
	            {
	                try
	                {
	                    // The null target works because every field here is static.
	                    f.set(null, rs.getObject(f.getName()));
	                }
	                catch (IllegalArgumentException e)
	                {
	                    // Errors are only printed, so one bad field does not stop the class from
	                    // loading.
	                    e.printStackTrace();
	                }
	                catch (IllegalAccessException e)
	                {
	                    e.printStackTrace();
	                }
	            }
	        }
	    }

	    private Messages ()
	    {
	    }

	    /**
	     * Looks the key up at call time instead of using the preloaded fields, so it also reaches
	     * keys that have no matching field.
	     */
	    public static String getString(String key)
	    {
	        try
	        {
	            ResourceBundle resource = ResourceBundle.getBundle(BUNDLE_NAME);
	            return resource.getString(key);
	        }
	        catch (MissingResourceException e)
	        {
	            // A missing key comes back wrapped in exclamation marks instead of failing, for
	            // example key foo gives !foo!.
	            return '!' + key + '!';
	        }
	    }
}
