/*
 * Lazily created singleton that loads the formatter class by name and makes a new formatter on
 * every getTextFormatter call.
 */
package es.bralera.loginModule.auth.textformatter;

public  class TextFormatterFactory{

	
    private static TextFormatterFactory instance;
    private static String DEFAULT_IMPL="es.bralera.loginModule.auth.textformatter.TextFormatterImpl";
	private static TextFormatter formatter;

	/**
	 * This initializer runs as part of the constructor, so a ClassNotFoundException leaves through
	 * its throws Exception; getInstance then prints it and returns the current instance, null on a
	 * first call.
	 */
	private Class clazz=Class.forName(DEFAULT_IMPL);
	
	private TextFormatterFactory() throws Exception {
	
	}
	
	

    public static synchronized TextFormatterFactory getInstance() {

     try {

         return
             instance != null ?
             instance :
             (instance = new TextFormatterFactory());

         } catch (Exception exc) {
             exc.printStackTrace();
             return instance;
         }

    }
	
	public TextFormatter getTextFormatter() throws TextFormatException{
		try{	
			// newInstance needs a public no-argument constructor; any reflection failure is
			// wrapped in TextFormatException.
			return (TextFormatter)clazz.newInstance();
		}catch(Exception exc){
			throw new TextFormatException(exc);
		}
	}
	
	
}
