/*
 * Loads one text record from a bundled binary resource: the constructor reads, in a fixed order,
 * length-prefixed strings and single-byte flags into the fields, and the getters hand them back
 * afterwards. Every string is stored as a 16-bit big-endian byte count followed by two bytes per
 * character, run through the same byte arithmetic in each block; numeric fields are such strings
 * parsed with Integer.parseInt. The last block is a '|'-separated string table whose segment
 * bounds are indexed once, so getString can slice it later. getPage and getSecondLine rewrap
 * stored text on each call through the static wrapText, which Item and Turret also use to break a
 * name and description into lines.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Font;

/**
* Text resource
*
* Constructor interprets a file and loads up data for a specific set of text
*/

public final class TextResource {
	
	/**
	 * First '\n'-separated line of shortText and longText, kept only when that text is non-empty;
	 * otherwise null.
	 */
	private String shortTextLine, longTextLine;
	
	private String shortText, longText;
	
	/**
	 * Parsed from its block; stays 0 when the block is empty, as do duration and speed.
	 */
	private int priority;
	
	private boolean enabled;
    private boolean repeating;
	
	private int duration;
	
	private String title, name;
	
	private String pageText;
	
    private String footer;
    
    private boolean skippable,autoAdvance;
    
    private int speed;

    /**
     * Whole decoded table; segmentStarts and segmentEnds hold the inclusive start and end index of
     * each '|'-delimited piece, one slot per segment up to lastSegment.
     */
    private String stringTable;
    private short[] segmentStarts;
    private short[] segmentEnds;
    /**
     * Read as a signed byte from the stream; each bounds array gets lastSegment + 1 slots.
     */
    private byte lastSegment;
    
	public TextResource(String filename) {
		// Any IOException skips all remaining reads, leaving fields not yet reached at their
		// defaults (null, 0 or false).
		try {
			// filename.getClass() is String.class, so the lookup goes through
			// Class.getResourceAsStream on String.
			DataInputStream dais = new DataInputStream(filename.getClass().getResourceAsStream(filename));
			
            // read byte count (two bytes per character)
            int size1 = (dais.readUnsignedByte() << 8) + dais.readUnsignedByte();
            
            // size1 counts bytes, built big-endian from the two bytes just read; for example 0x00
            // then 0x0C gives 12 bytes, which is 6 characters.
            byte[] temp1 = new byte[size1];
            // readFully waits for all size1 bytes and throws EOFException, an IOException, if the
            // stream ends first.
            dais.readFully(temp1);
                  
            StringBuffer buf = new StringBuffer();
            
            // each character is stored as two offset bytes
            for (int i = 0; i < size1; i += 2)
            {
                // Subtraction binds tighter than the shift, so the high byte is (b0 - 7) << 8, and
                // the low byte is b1 + 9 masked to 0 through 255. The loop reads index i + 1, so
                // size1 must be even.
                int value = ((temp1[i] - 7 << 8) + ((temp1[i + 1] + 9) & 0xFF));
                
                buf.append((char)value);
            }
            
            name = new String(buf);
            
            // repeat for title
            size1 = (dais.readUnsignedByte() << 8) + dais.readUnsignedByte();
                  
            temp1 = new byte[size1];
            dais.readFully(temp1);
                  
            buf = new StringBuffer();

            for (int i=0 ; i < size1; i += 2) {
            	int value = ((temp1[i]-7 << 8) + ((temp1[i+1]+9) & 0xFF));
            	
            	buf.append((char) value);
            }
            
            title = new String(buf);
            
            // page text has not been read yet here, so this check never runs
            if (pageText != null) {
            	String pageString = getPage(0);
            	
            	pageString.compareTo("1");
            }
            
 	        // Each flag is one byte; only the value 1 counts as true, any other value as false.
 	        int value1 = dais.readUnsignedByte();
        			  
	        enabled = (value1 == 1);
	        
 	        value1 = dais.readUnsignedByte();
	        
 	        repeating = (value1 == 1);
	        
 	        value1 = dais.readUnsignedByte();
	        
 	        skippable = (value1 == 1);
	        
 	        value1 = dais.readUnsignedByte();
	        
 	        autoAdvance = (value1 == 1);
            
            // repeat for priority
            size1 = (dais.readUnsignedByte() << 8) + dais.readUnsignedByte();
                  
            temp1 = new byte[size1];
            dais.readFully(temp1);
                  
            buf = new StringBuffer();

            for (int i=0 ; i < size1; i += 2) {
            	int value = ((temp1[i]-7 << 8) + ((temp1[i+1]+9) & 0xFF));
            	
            	buf.append((char) value);
            }
            
            String priorityString = new String(buf);
            if (!priorityString.equals("")) {
            	// A non-numeric block throws NumberFormatException, which the IOException handler
            	// does not catch, so it leaves the constructor.
            	priority = Integer.parseInt(priorityString);
            }
            
            // repeat for a number that is parsed but not kept
            size1 = (dais.readUnsignedByte() << 8) + dais.readUnsignedByte();
                  
            temp1 = new byte[size1];
            dais.readFully(temp1);
                  
            buf = new StringBuffer();

            for (int i=0 ; i < size1; i += 2) {
            	int value = ((temp1[i]-7 << 8) + ((temp1[i+1]+9) & 0xFF));
            	
            	buf.append((char) value);
            }
            
            String unusedNumberString = new String(buf);
            if (!unusedNumberString.equals("")) {
            	// Parsing still throws on a non-numeric value even though the result is dropped.
            	Integer.parseInt(unusedNumberString);
            }
            
            // repeat for short text
            size1 = (dais.readUnsignedByte() << 8) + dais.readUnsignedByte();
                  
            temp1 = new byte[size1];
            dais.readFully(temp1);
                  
            buf = new StringBuffer();

            for (int i=0 ; i < size1; i += 2) {
            	int value = ((temp1[i]-7 << 8) + ((temp1[i+1]+9) & 0xFF));
            	
            	buf.append((char) value);
            }
            
            shortText = new String(buf);
 
            if (!shortText.equals("") && shortText != null) {
        	    // Width 1000 with '\n' as separator splits mainly on line breaks; only a line
        	    // wider than 1000 pixels in the small proportional font is cut further. lines[0]
        	    // is the first resulting line.
        	    String[] lines = TextResource.wrapText(shortText, 1000,    Font.getFont(Font.FACE_PROPORTIONAL,Font.STYLE_PLAIN, Font.SIZE_SMALL), '\n');
                
        	    shortTextLine = lines[0];
            }
            
            // repeat for long text
            size1 = (dais.readUnsignedByte() << 8) + dais.readUnsignedByte();
                  
            temp1 = new byte[size1];
            dais.readFully(temp1);
                  
            buf = new StringBuffer();

            for (int i=0 ; i < size1; i += 2) {
            	int value = ((temp1[i]-7 << 8) + ((temp1[i+1]+9) & 0xFF));
            	
            	buf.append((char) value);
            }
            
            longText = new String(buf);
            
            if (!longText.equals("") && longText != null) {
        	    String[] lines = TextResource.wrapText(longText, 1000,    Font.getFont(Font.FACE_PROPORTIONAL,Font.STYLE_PLAIN, Font.SIZE_SMALL), '\n');
                
        	    longTextLine = lines[0];
            }
            
            // repeat for page text
            size1 = (dais.readUnsignedByte() << 8) + dais.readUnsignedByte();
                  
            temp1 = new byte[size1];
            dais.readFully(temp1);
                  
            buf = new StringBuffer();

            for (int i=0 ; i < size1; i += 2) {
            	int value = ((temp1[i]-7 << 8) + ((temp1[i+1]+9) & 0xFF));
            	
            	buf.append((char) value);
            }
            
            // Kept whole; getPage rewraps it on each call.
            pageText = new String(buf);
            
            
            // repeat for duration
            size1 = (dais.readUnsignedByte() << 8) + dais.readUnsignedByte();
                  
            temp1 = new byte[size1];
            dais.readFully(temp1);
                  
            buf = new StringBuffer();

            for (int i=0 ; i < size1; i += 2) {
            	int value = ((temp1[i]-7 << 8) + ((temp1[i+1]+9) & 0xFF));
            	
            	buf.append((char) value);
            }
            
            String durationTextString = new String(buf);
            if (!durationTextString.equals("")) {
            	duration = Integer.parseInt(durationTextString);
            }
            
            // repeat for speed
            size1 = (dais.readUnsignedByte() << 8) + dais.readUnsignedByte();
                  
            temp1 = new byte[size1];
            dais.readFully(temp1);
                  
            buf = new StringBuffer();

            for (int i=0 ; i < size1; i += 2) {
            	int value = ((temp1[i]-7 << 8) + ((temp1[i+1]+9) & 0xFF));
            	
            	buf.append((char) value);
            }
            
            String speedString = new String(buf);
            if (!speedString.equals("")) {
            	speed = Integer.parseInt(speedString);
            }
            
           
            // repeat for footer
            
            size1 = (dais.readUnsignedByte() << 8) + dais.readUnsignedByte();
            
            temp1 = new byte[size1];
            dais.readFully(temp1);
                              
            buf = new StringBuffer();
            
            for (int i=0 ; i < size1; i += 2) {
                int value = ((temp1[i]-7 << 8) + ((temp1[i+1]+9) & 0xFF));
                
                buf.append((char) value);
            }
            
            footer = new String(buf);
            
              // The segment count comes before the table's own length prefix.
              lastSegment = dais.readByte();
            size1 = (dais.readUnsignedByte() << 8) + dais.readUnsignedByte();
            	
            segmentStarts = new short[lastSegment + 1];
            segmentEnds = new short[lastSegment + 1];
                                            	
            temp1 = new byte[size1];
            dais.readFully(temp1);
            buf = new StringBuffer();
            for (int i = 0; i < size1; i += 2)
            {
            	int value = ((temp1[i]-7 << 8) + ((temp1[i+1]+9) & 0xFF));
                buf.append((char) value);
            }
            stringTable = new String(buf);
            
            // split the string table into '|'-separated segments
            byte segment = 0;
            short lastBar = -1;
            // size1 >> 1 is the character count. Each '|' closes the current segment, running from
            // just after the previous bar to just before this one. Example: table "ab|c" gives
            // segment 0 as 0..1 and, after the loop, segment 1 as 3..3. The number of bars must
            // not exceed lastSegment, or segment runs past the arrays.
            for (short i = 0; i < size1>>1; i++)
            {
            	if (buf.charAt(i) == '|')
            	{
            		segmentStarts[segment] = (short)(lastBar + 1);
            		segmentEnds[segment] = (short)(i-1);
            		segment++;
            		lastBar = i;
            	}
            }
            // Text after the last bar, or the whole table when there is none, becomes the final
            // segment; a trailing bar yields an end one below its start, which getString returns
            // as an empty string.
            segmentStarts[segment] = (short)(lastBar + 1);
            segmentEnds[segment] = (short)((size1>>1)-1);
            dais.close();
        } catch (IOException ex) {};

	}
	
	public final int getSpeed() {
		return speed;
	}
	
	public final boolean getSkippable() {
		return skippable;
	}
	
	public final boolean getAutoAdvance() {
		return autoAdvance;
	}

	/**
	 * Rewraps shortText on every call and returns the line at index 1; throws if shortText wraps
	 * to fewer than two lines.
	 */
	public final String getSecondLine(int i) {
		String[] firstLines;
		
		firstLines = TextResource.wrapText(shortText, 1000, Font.getFont(Font.FACE_PROPORTIONAL,Font.STYLE_PLAIN, Font.SIZE_SMALL), '\n');
		
		return firstLines[1];
	}
	
	public final int getPriority() {
		return priority;
	}
	
	public final boolean getEnabled() {
		return enabled;
	}
	
	public final boolean getRepeating() {
		return repeating;
	}
	
	public final int getDuration() {
		return duration;
	}
	
	public final String getTitle() {
		return title;
	}
	
	public final String getName() {
		return name;
	}
	
	/**
	 * The inclusive end plus one gives substring's exclusive end; i must lie between 0 and
	 * lastSegment.
	 */
	public final String getString(int i) {
		return stringTable.substring(segmentStarts[i], segmentEnds[i] + 1);
	}
	
	/**
	 * Rewraps pageText on every call, so i indexes lines split at '\n' or at 1000 pixels; an i
	 * past the last line throws.
	 */
	public final String getPage(int i) {
		String[] firstLines;
		
		firstLines = TextResource.wrapText(pageText, 1000, Font.getFont(Font.FACE_PROPORTIONAL,Font.STYLE_PLAIN, Font.SIZE_SMALL), '\n');
	
		return firstLines[i];
	}
	
	public final String getFooter() {
		return footer;
	}
	
	public final String getShortTextLine() {
		return shortTextLine;
	}
	
	public final String getLongTextLine() {
		return longTextLine;
	}
	
    /**
     * Splits s into lines at separator c, or where the next character would make the line wider
     * than i pixels in font, cutting mid-word. A separator is consumed; consecutive separators
     * give empty lines, but a trailing one adds none. Example: "a|b" with a wide limit gives "a"
     * and "b"; "a||b" gives "a", "", "b".
     */
    public static String[] wrapText(String s,int i,Font font,char c)
    {
        Vector vector = new Vector();
        for (int j = 0,k = s.length(); j < k;)
            if (s.charAt(j) == c)
            {
                vector.addElement("");
                j++;
            } else
            {
                boolean flag = false;
                // Width is tested only from two characters up, so a lone character wider than i
                // still forms its own line and j always advances.
                for (int l = 1; j + l < k; l++)
                    if (s.charAt(j + l) == c)
                    {
                        vector.addElement(s.substring(j, j + l));
                        j += l + 1;
                        flag = true;
                        break;
                    }
                    else
                    if (font.charsWidth(s.toCharArray(), j, l + 1) > i)
                    {
                        vector.addElement(s.substring(j, j + l));
                        j += l;
                        flag = true;
                        break;
                    }

                // The inner loop reached the end of s with no separator or overflow, so the rest
                // becomes the final line.
                if (!flag)
                {
                    vector.addElement(s.substring(j));
                    break;
                }
            }

        String as[] = new String[vector.size()];
        for (int i1 = 0; i1 < as.length; i1++)
            as[i1] = (String)vector.elementAt(i1);

        return as;
    }

}
