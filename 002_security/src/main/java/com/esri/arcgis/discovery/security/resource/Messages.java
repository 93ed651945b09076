package com.esri.arcgis.discovery.security.resource;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Messages
{
    private static final String bundleName = decode("");

    private static final ResourceBundle bundle = ResourceBundle.getBundle(bundleName);

    public static boolean formatting;

    // Reverses the XOR masking applied to the bundle name
    private static String decode( String masked )
    {
        char[] chars = masked.toCharArray();
        for( int i = 0; i < chars.length; i++ )
        {
            int key;
            switch( i % 5 )
            {
                case 0:
                    key = 42;
                    break;
                case 1:
                    key = 48;
                    break;
                case 2:
                    key = 1;
                    break;
                case 3:
                    key = 57;
                    break;
                default:
                    key = 81;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String( chars ).intern();
    }

    /**
     * Constructor for Messages class
     */
    private Messages()
    {
        //DO NOT CALL
    }
    
    /**
     * Method to get a message from the resource bundle of this class
     * @param strKey - key to get the resource bundle
     * @return the resource message string corresponding to the key
     */
    public static String getString( String strKey )
    {
        try
        {
            return bundle.getString( strKey );
        }
        catch( MissingResourceException mre )
        {
            return '!' + strKey + '!';
        }
    }

    /**
     * Method to format message
     * @param strKey - key to get the resource bundle
     * @param Args - arguments to insert into the resource message
     * @return the formatted message text
     * @throws MissingResourceException
     */
    public static String getMessage( String strKey, String Args[] ) throws MissingResourceException
    {
    	boolean b = formatting;
    	String s = MessageFormat.format( Messages.getString( strKey ), (Object[])Args );
    	if( SecurityLogCode.guardCounter != 0 ) { formatting = !b; }
        return s;
    }

    /**
     * Method to format message
     * @param strKey - key to get the resource bundle
     * @param Arg - argument to insert into the resource message
     * @return the formatted message text
     * @throws MissingResourceException
     */
    public static String getMessage( String strKey, String Arg ) throws MissingResourceException
    {
    	boolean b = formatting;
    	String[] s = {Arg};
        String str = getMessage( strKey, s );
        if (b) {
        	++SecurityLogCode.guardCounter;
        }
    	return str;
    }

}
