/*
 * Holds a source reference together with a starting and an ending timecode, and maps them to XML.
 * The frames are written as StartingFrame and EndingFrame elements; when reading, bare timecode
 * elements are also accepted through setTimecodes, which fills the start before the end. The
 * nested adapter turns any MediaPointer into this class for marshalling, and copies other
 * implementations through the copy constructor.
 */
package com.solrotix.marcus.media;

import com.solrotix.marcus.locator.ResourceName;
import com.solrotix.marcus.media.format.MediaFormatImpl;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlElementRefs;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlAdapter;

/**
 * Basic implementation for the {@link MediaPointer} interface.
 * 
 *
 */
@XmlRootElement(name = "MediaPointer")
@XmlAccessorType(XmlAccessType.NONE)
@XmlType(name="MediaPointer")
public class MediaPointerImpl<T> implements MediaPointer<T> {

	public static class MediaPointerXmlAdapter<T> extends XmlAdapter<MediaPointerImpl<T>, MediaPointer<T>> {
		public MediaPointerXmlAdapter() {
		}

		@Override
		public MediaPointerImpl<T> marshal(MediaPointer<T> snippet) throws Exception {
			final MediaPointerImpl<T> result;
			if (snippet == null) {
				result = null;
			} else if (snippet instanceof MediaPointerImpl<?>) {
				result = (MediaPointerImpl<T>)snippet;
			} else {
				result = new MediaPointerImpl<T>(snippet);
			}
			
			return result;
		}

		@Override
		public MediaPointer<T> unmarshal(MediaPointerImpl<T> mediaList) throws Exception {
			// since the implementation and interface implements MediaPointer<?>, we'll just return it.
			return mediaList;
		}
	}

	private static final long serialVersionUID = 200802251417L;

	/**
	 * JAXB chooses the XML element for the source from its runtime class among the types listed
	 * here.
	 */
	@XmlElementRefs(value= {
			@XmlElementRef(type=MediaAssetImpl.class),
			@XmlElementRef(type=MediaItemImpl.class),
			@XmlElementRef(type=MediaSnippetImpl.class),
			@XmlElementRef(type=MediaPointerImpl.class),
			@XmlElementRef(type=UMID.class),
			@XmlElementRef(type=ResourceName.class),
			@XmlElementRef(type=MediaFormatImpl.class)
	})
	private T source;
	
	@XmlElement(name="StartingFrame", type=TimecodeImpl.class)
    private Timecode startingFrame;
	
	@XmlElement(name="EndingFrame", type=TimecodeImpl.class)
    private Timecode endingFrame;
	
	public MediaPointerImpl(){
		;
	}
	public MediaPointerImpl(T src,Timecode start ,Timecode end){
		setSource(src);
		setStartingFrame(start);
		setEndingFrame(end);
	}
	
	public MediaPointerImpl(final MediaPointer<T> mp){
		// Copies the three references from mp, so both pointers share the same source and timecode
		// objects.
		this(mp.getSource(), mp.getStartingFrame(), mp.getEndingFrame());
	}

	/**
	 * @return the endTimeCode
	 */
	public Timecode getEndingFrame() {
		return endingFrame;
	}
	
	/**
	 * @param endingFrame the (presumably) ending frame to set
	 */
	public void setEndingFrame(Timecode endingFrame) {
		this.endingFrame = endingFrame;
	}
	/**
	 * @return the resource
	 */
	public T getSource() {
		return source;
	}
	/**
	 * @param source the resource to set
	 */
	public void setSource(T source) {
		this.source = source;
	}
	/**
	 * @return the startTimeCode
	 */
	public Timecode getStartingFrame() {
		if(startingFrame == null){
			
		}
		return startingFrame;
	}
	/**
	 * @param startingFrame the (presumably) starting frame to set
	 */
	public void setStartingFrame(Timecode startingFrame) {
		this.startingFrame = startingFrame;
	}

    // The first timecode read fills the starting frame, any later one the ending frame.
    @XmlElementRef(type=TimecodeImpl.class)
    protected void setTimecodes(Timecode t){
    	// Example: reading timecodes A and then B sets the start to A and the end to B; a third
    	// timecode C then replaces the end, leaving A to C. A null is ignored.
    	if( t != null ){
    		if( startingFrame == null){
    			startingFrame = t;
    		} else {
    			endingFrame = t;
    		}
    	}
    }
    
    protected Timecode getTimecodes(){
    	// Always returns null, so this property writes nothing when marshalling; only the setter
    	// takes part, during reading.
    	return null;
    }
	
	public MediaPointer<T> clone(MediaPointer<T> mfp){
		// Overwrites all three fields, nulls included, with the other pointer's references, and
		// returns this for chaining.
		setEndingFrame(mfp.getEndingFrame());
		setSource(mfp.getSource());
		setStartingFrame(mfp.getStartingFrame());
		
		return this;
	}
	
	@Override
	public String toString() {
		StringBuilder rep = new StringBuilder();
		rep.append("MediaPointer [");
		// Null fields print as the text null, e.g. a new empty pointer gives MediaPointer
		// [start="null", end="null", src="null"].
		rep.append("start=\"").append(startingFrame).append("\"");
		rep.append(", end=\"").append(endingFrame).append("\"");
		rep.append(", src=\"").append(source).append("\"");   
		rep.append("]");
		return rep.toString();		
	}
}
