package com.solrotix.marcus.media;

import javax.xml.bind.JAXBException;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlAdapter;

/**
 * Basic implementation of the {@link MediaSnippet} interface.
 * This specific implementation uses a UMID to refer to the "snipped" media asset.
 * 
 *
 */
@XmlRootElement(name = "MediaSnippet")
@XmlAccessorType(XmlAccessType.NONE)
@XmlType(name="MediaSnippet")
public class MediaSnippetImpl extends MediaAssetImpl implements MediaSnippet {

    /**
     * Null maps to null and a MediaSnippetImpl passes through. Any other snippet is copied through
     * clone into a new instance.
     */
    public static class MediaSnippetXmlAdapter extends XmlAdapter<MediaSnippetImpl, MediaSnippet> {
        public MediaSnippetXmlAdapter() {
        }

        @Override
        public MediaSnippetImpl marshal(MediaSnippet snippet) throws Exception {
            final MediaSnippetImpl result;
            if (snippet == null) {
                result = null;
            } else if (snippet instanceof MediaSnippetImpl) {
                result = (MediaSnippetImpl)snippet;
            } else {
                result = (MediaSnippetImpl)new MediaSnippetImpl().clone(snippet);
            }
            
            return result;
        }

        @Override
        public MediaSnippet unmarshal(MediaSnippetImpl mediaSnippet) throws Exception {
            // since the implementation and interface implements MediaSnippet, we'll just return it.
            return mediaSnippet;
        }
    }

    
    private static final long serialVersionUID = 200802251417L;

	
	@XmlElement
    private Timecode endingFrame;
    
	@XmlElement
    private String snippetName;
    
	@XmlElement
    private Timecode startingFrame;
	
    public MediaSnippetImpl() {
        super();
    }
    
    /**
     * Parses the XML, then copies the result into this new instance through clone.
     */
    public MediaSnippetImpl(CharSequence xml) throws JAXBException {
        this();
        clone(fromXML(xml));
    }

    /**
     * @return the endingFrame
     */
    public Timecode getEndingFrame() {
        return endingFrame;
    }

    /**
     * @return the snippetName
     */
    public String getSnippetName() {
        return snippetName;
    }

    /**
     * @return the startingFrame
     */
    public Timecode getStartingFrame() {
        return startingFrame;
    }

    /**
     * Convenience method to retrieve UMID pointer for the media asset. 
     * @return the UMID of the "reference" 
     * */
    public UMID getSource() {
        // The source is this asset's own UMID, so it changes only with the UMID and has no setter
        // of its own.
        return getUMID();
    }
    
    /**
     * @param endingFrame the endingFrame to set
     */
    public void setEndingFrame(Timecode endingFrame) {
        this.endingFrame = endingFrame;
    }
    
    /**
     * @param snippetName the snippetName to set
     */
    public void setSnippetName(String snippetName) {
        this.snippetName = snippetName;
    }

    /**
     * @param startingFrame the startingFrame to set
     */
    public void setStartingFrame(Timecode startingFrame) {
        this.startingFrame = startingFrame;
    }

    /**
     * The asset part is copied first. Only a MediaSnippet source also gives the name and both
     * frames; any other asset leaves them unchanged. The frames are shared by reference.
     */
    @Override
    public MediaAsset clone(MediaAsset asset){
    	super.clone(asset);
    	if(asset instanceof MediaSnippet){
            MediaSnippet ms = (MediaSnippet)asset;
            setSnippetName(ms.getSnippetName());
            setStartingFrame(ms.getStartingFrame());
            setEndingFrame(ms.getEndingFrame());    		
    	}
        return this;
    }
}
