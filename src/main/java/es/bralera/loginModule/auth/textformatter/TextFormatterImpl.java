/*
 * Expands text templates. Each <#BEGIN_id#>...<#END_id#> block is replaced by its body expanded
 * once per map in the list params.get(id), recursively. After the loops, every <#DATA_key#> tag is
 * replaced by the text of its value. formatTemplate reads a stream into CRLF-ended lines and then
 * calls formatString.
 */
package es.bralera.loginModule.auth.textformatter;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class TextFormatterImpl implements TextFormatter{
	
	protected static final String LOOP_OPEN_TAG="<#BEGIN_";
	protected static final String LOOP_END_TAG="<#END_";
	protected static final String DATA_START_TOKEN="<#DATA_";
	protected static final String END_TOKEN="#>";
	

	public TextFormatterImpl(){
	}
	
	
	/** BUSCO TANTO LOS LOOP COMO LAS ETIQUETAS DE CADA PARAMETRO */
	public String formatString( String rawText, Map params ) throws TextFormatException{
		
		int loopOpenTagLength=LOOP_OPEN_TAG.length();
		int endTokenSize=END_TOKEN.length();
	    int initialSearchIdx=0;
	    int idxLoop;
		// Requiring the match to be at or after initialSearchIdx also ends the loop when indexOf
		// returns -1.
		while( (idxLoop=rawText.indexOf( LOOP_OPEN_TAG,initialSearchIdx))>=initialSearchIdx){
			int endTokenIdx=rawText.indexOf( END_TOKEN,idxLoop);
			if (endTokenIdx<idxLoop) throw new TextFormatException("ERROR : THERE IS A LOOP WITHOUT RIGHT CLOSE TAG");
			// For "<#BEGIN_rows#>x<#END_rows#>", the id is "rows" and the end tag built next is
			// "<#END_rows#>".
			String currentLoopId=rawText.substring( idxLoop+loopOpenTagLength,endTokenIdx );
			String currentLoopEndTag=new StringBuffer( LOOP_END_TAG ).append( currentLoopId ).append( END_TOKEN ).toString()	;	
			// The search starts at the open tag's own "#>", so the open tag itself cannot match.
			int currentLoopEndTagIdx=rawText.indexOf( currentLoopEndTag,endTokenIdx);
			if (currentLoopEndTagIdx<endTokenIdx) throw new TextFormatException(new StringBuffer("ERROR:THE LOOP ")
			.append(currentLoopId)
			.append(" DOES NOT HAVE A RIGHT END TAG").toString());
			// EL LOOP ESTA ENTRE LAS POSICIONES endTokenIdx--currentLoopEndTagIdx
			List vLoop=(List)params.get( currentLoopId );
			// A missing list throws, but an empty list is allowed and removes the whole block.
			if( vLoop == null )
				throw new TextFormatException(new StringBuffer("ERROR:THE LOOP ").append(currentLoopId).append(" DOES NOT HAVE DATA").toString());
			int vLoopSize=vLoop.size();
			StringBuffer sb=new StringBuffer("");
			for (int y=0;y<vLoopSize;y++){
				Map iterationParams=(Map)vLoop.get( y );
				// Each body copy is expanded with only that item's map; DATA tags it leaves are
				// filled later by the outer filterString. Example: rows=[{n:1},{n:2}] with body
				// "<#DATA_n#>," gives "1,2,".
				String loopInnerString=rawText.substring( endTokenIdx+endTokenSize,currentLoopEndTagIdx );
				sb.append( formatString( loopInnerString, iterationParams) );
			}// for
		    // SUSTITUIR AL LOOP
		    rawText=new StringBuffer(rawText.substring( 0,idxLoop ))
		    		.append(sb.toString())
		    		.append( rawText.substring( currentLoopEndTagIdx+currentLoopEndTag.length()) )
		    		.toString();
		    initialSearchIdx=rawText.indexOf( currentLoopEndTag )+currentLoopEndTag.length();
					
		}// WHILE
		// CUANDO NO SE ECUENTRAN MAS TAGS DE LOOP
		rawText=filterString( rawText,params );
		return rawText;
	}
	
	private String filterString( String stringToFilter, Map params )throws TextFormatException{
		  Iterator keys = params.keySet().iterator();
         while (keys.hasNext()) {
        	 String key = (String)keys.next();
        	 // A null value becomes the literal text "null".
        	 String value=String.valueOf( params.get( key ) );
        	 try{
        		StringBuffer tag=new StringBuffer(DATA_START_TOKEN).append(key).append(END_TOKEN);
                // String.replace swaps every occurrence literally, with no regular expression.
                stringToFilter=stringToFilter.replace(tag.toString(),value);
        		 
        	 }catch(Exception exc){
        		 throw new TextFormatException( new StringBuffer("TextFormatterImpl.filterString: failed Tag ")
        		 .append(key)
        		 .append(": ").append( exc.getLocalizedMessage())
        		 .toString());
        	 }
         }
         return stringToFilter;
	}
	
	
	 public String formatTemplate( InputStream templateStream, Map params ) throws TextFormatException{
	        
	        BufferedReader reader=null;
	        try {
	            // The reader decodes with the platform default charset.
	            reader=new BufferedReader(new InputStreamReader(templateStream));
				StringBuffer sb=new StringBuffer("");
				String line;
				while ((line=reader.readLine())!=null){
					// Every line, the last included, ends in CRLF whatever the stream's own line
					// endings were.
					sb.append(line).append("\r\n");
				}
				return formatString(sb.toString(), params);
	        } catch (FileNotFoundException e) {
	            throw new TextFormatException(e);
	        }catch(IOException ioe){
	        	 throw new TextFormatException(ioe);
	        } finally {
	        	try {
	        		// Closing the reader also closes the caller's stream.
	        		if (reader!=null) reader.close();
	        	} catch (IOException e) {
	        	}
	        }
	            
	    }
	
	
}
