package com.solrotix.marcus.media;

import java.io.Serializable;
import java.math.BigInteger;
import java.util.Arrays;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlValue;

/**
 * Java representation of the UMID structure for identifying media.<P>
 * 
 * The UMID is an identifier that can be used to identify content.  The
 * convenience constructors leave the instance number at zero and use local
 * registration as the instance number generation method.<P>
 * 
 * Several fields are single bytes, so their max value is constrained.  The following
 * enumerations are provided:<P>
 * 
 * <OL>
 * <LI>UniverasLabelStart ( 0x06 )</LI>
 * <LI>LabelSize12Byte ( 0x0A )</LI>
 * <LI>DesignationISORegistered ( 0x2B ) and DesignationSMPTERegistered ( 0x34 )</LI>
 * <LI>RegistryCategoryDictionaries ( 0x01 )</LI>
 * <LI>SpecificCategoryMetadataDictionaries ( 0x01 )</LI>
 * <LI>StructureDictionarySMPTE335M ( 0x01 )</LI>
 * <LI>ClassIdentifiersLocotors ( 0x01 )</LI>
 * <LI>SubclassGlobalUniqueIdentifiers ( 0x01 )</LI>
 * <LI>DefaultMetadataDictionaryVersion ( 0x08 )</LI>
 * <LI>TypePicture ( 0x01 )</LI>
 * <LI>TypeAudio ( 0x02 )</LI>
 * <LI>TypeData ( 0x03 )</LI>
 * <LI>TypeOther ( 0x04 )</LI>
 * <LI>TypeSinglePictureComponent ( 0x05 )</LI>
 * <LI>TypeMultiplePictureComponents ( 0x06 )</LI>
 * <LI>TypeSingleAudioComponent ( 0x08 )</LI>
 * <LI>TypeMultipleAuxiliaryComponents ( 0x09 )</LI>
 * <LI>TypeSingleAuxiliaryComponent ( 0x0B )</LI>
 * <LI>TypeMultipleAudioComponents ( 0x0C )</LI>
 * <LI>TypeMixed ( 0x0D )</LI>
 * <LI>TypeNotIdentifiedn ( 0x0F )</LI>
 * <LI>MaterialMask ( 0xF0 )</LI>
 * <LI>InstanceMask ( 0x0F )</LI>
 * <LI>MaterialNumberGenerationMethodNotDefined ( 0x00 )</LI>
 * <LI>MaterialNumberGenerationMethodSMPTE ( 0x10 )</LI>
 * <LI>MaterialNumberGenerationMethodUUID ( 0x20 )</LI>
 * <LI>MaterialNumberGenerationMethodMasked ( 0x30 )</LI>
 * <LI>MaterialNumberGenerationMethodIEEE_1394 ( 0x40 )</LI>
 * <LI>InstanceNumberGenerationMethodLocalRegistration ( 0x01 )</LI>
 * <LI>InstanceNumberGenerationMethod24bitPRS ( 0x02 )</LI>
 * <LI>InstanceNumberGenerationMethodCopyAndWith16bitPRS ( 0x03 )</LI>
 * <LI>InstanceNumberGenerationMethodLiveStream ( 0x0F )</LI>
 * <LI>BasicLength ( 0x20 )</LI>
 * <LI>ExtendedLength ( 0x40 )</LI>
 * </OL>
 */
@XmlRootElement(name = "UMID")
@XmlAccessorType(XmlAccessType.NONE)
public class UMID
implements Serializable
{
	/** Serial version identifier */
	private static final long serialVersionUID = 200802251417L;
	
	/** Universal label starter byte (thus the name */
	public static final byte UNIVERSAL_LABEL_START = (byte) 0x06;
	
	/** Length of label, 12 byte fixed length */
	public static final byte LABEL_SIZE_12BYTE = (byte) 0x0A;
	
	/** Designation ISO-Registered */
	public static final byte DESIGNATION_ISO_REGISTERED = (byte) 0x2B;
	
	/** Designation SMPTE-Registered */
	public static final byte DESIGNATION_SMPTE_REGISTERED = (byte) 0x34;
	
	/** Registry catagory, dictionaries */
	public static final byte REGISTRY_CATAGORY_DICTIONARIES = (byte) 0x01;
	
	/** Specific catagory, metadata dictionaries */
	public static final byte SPECIFIC_CATAGORY_METADATA_DICTIONARIES = (byte) 0x01;
	
	/** Structure dictionary, 335M */
	public static final byte STRUCTURE_DICTIONARY_SMPTE_335M = (byte) 0x01;
	
	/** Class id: identifiers and locators */
	public static final byte CLASS_IDENTIFIERS_LOCATORS = (byte) 0x01;
	
	/** Sub-class id: globally unique identifiers */
	public static final byte SUBCLASS_GLOBAL_UNIQUE_IDENTIFIERS = (byte) 0x01;
	
	/** Metadata Dictionary version */
	public static final byte DEFAULT_METADATA_DICTIONARY_VERSION = (byte) 0x08;
	
	@Deprecated
	/** Type: Picture */
	public static final byte TYPE_PICTURE = (byte) 0x01;
	
	@Deprecated
	/** Type: Audio */
	public static final byte TYPE_AUDIO = (byte) 0x02;
	
	@Deprecated
	/** Type: Data */
	public static final byte TYPE_DATA = (byte) 0x03;
	
	@Deprecated
	/** Type: Other */
	public static final byte TYPE_OTHER = (byte) 0x04;
	
	/** The material is a single picture component */
	public static final byte TYPE_SINGLE_PICTURE_COMPONENT = (byte) 0x05;
	
	/** The material is multiple picture components */
	public static final byte TYPE_MULTIPLE_PICTURE_COMPONENTS = (byte) 0x06;
	
	/** The material is a single audio component */
	public static final byte TYPE_SINGLE_AUDIO_COMPONENT = (byte) 0x08;
	
	/** The material has multiple auxillary components */
	public static final byte TYPE_MULTIPLE_AUXILIARY_COMPONENTS = (byte) 0x09;
	
	/** The material is a single auxillary component */
	public static final byte TYPE_SINGLE_AUXILIARY_COMPONENT = (byte) 0x0B;
	
	/** The material has multiple audio components */
	public static final byte TYPE_MULTIPLE_AUDIO_COMPONENTS = (byte) 0x0C;
	
	/** The material is a mix of any audio, auxillary, and picture components */
	public static final byte TYPE_MIXED = (byte) 0x0D;
	
	/** The type has not yet been ID'ed */
	public static final byte TYPE_NOT_IDENTIFIED = (byte) 0x0F;
	
	/** Mask for upper level bit processing */
	public static final int MATERIAL_MASK = 0xF0;
	
	/** Mask for lower level bit processing */
	public static final int INSTANCE_MASK = 0x0F;
	
	/** Material number generation method is not defined */
	public static final byte MATERIAL_METHOD_NOT_DEFINED = (byte) 0x00;
	
	/** SMPTE material number method */
	public static final byte MATERIAL_METHOD_SMPTE = (byte) 0x10;
	
	/** UUID material number method */
	public static final byte MATERIAL_METHOD_UUID = (byte) 0x20;
	
	/** Masked material method */
	public static final byte MATERIAL_METHOD_MASKED = (byte) 0x30;
	
	/** IEEE-1394 method */
	public static final byte MATERIAL_METHOD_IEEE_1394 = (byte) 0x40;
	
	/** Local registration */
	public static final byte INSTANCE_METHOD_LOCALREGISTRATION = (byte) 0x01;
	
	/** 24 bit PRS method */
	public static final byte INSTANCE_METHOD_24BIT_PRS = (byte) 0x02;
	
	/** Copy and 16 bit PRS method */
	public static final byte INSTANCE_METHOD_COPY_AND_16BIT_PRS = (byte) 0x03;
	
	/** Live-stream encoding */
	public static final byte INSTANCE_METHOD_LIVE_STREAM = (byte) 0x0F;
	
	/** Basic UMID length */
	public static final byte BASIC_UMID_LENGTH = (byte) 32;
	
	/** Extended UMID length */
	public static final byte EXTENDED_UMID_LENGTH = (byte) 64;
	
	/** The internal value 	 */
	private byte[] value = new byte[ BASIC_UMID_LENGTH ];
	
	/** Cached instance number */
	private transient int instanceNumber = -1;
	
	/** Cached material number */
	private transient byte[] materialNumber = null;
	
	/**
	 * Create an empty object that is meant to be populated afterwards
	 */
	private UMID()
	{
		// No operation to perform
	}
	
	/**
	 * Create the UMID from a string
	 * 
	 * @param umid
	 */
	public UMID( String umid )
	{
		// No label is set here; every byte comes from the parsed string.
		this.setXmlValue( umid );
	}
	
	/**
	 * Quick constructor for just a material type.  Material number and instance will be zero
	 * 
	 * @param materialType The material type to use
	 */
	public UMID( byte materialType )
	{
		this( DEFAULT_METADATA_DICTIONARY_VERSION, materialType, MATERIAL_METHOD_NOT_DEFINED, INSTANCE_METHOD_LOCALREGISTRATION, null );
	}
	
	/**
	 * Quick constructor for just a material type and an integer assigned to the
	 * material number.
	 * 
	 * @param materialType
	 * @param materialNumber
	 */
	public UMID( byte materialType,  BigInteger materialNumber )
	{
		this( DEFAULT_METADATA_DICTIONARY_VERSION, materialType, MATERIAL_METHOD_NOT_DEFINED, INSTANCE_METHOD_LOCALREGISTRATION, materialNumber );
	}
	
	/**
	 * Constructor with defaults for material and instance number generation
	 * 
	 * @param materialType The material type
	 * @param metadataVersion The metadata dictionary version
	 */
	public UMID( byte metadataVersion, byte materialType )
	{
		this( metadataVersion, materialType, MATERIAL_METHOD_NOT_DEFINED, INSTANCE_METHOD_LOCALREGISTRATION, null );
	}
	
	/**
	 * Constructor with defaults for material and instance number generation
	 * 
	 * @param materialType The material type
	 * @param metadataVersion The metadata dictionary version
	 * @param materialNumber The material number to use
	 */
	public UMID( byte metadataVersion, byte materialType, BigInteger materialNumber )
	{
		this( metadataVersion, materialType, MATERIAL_METHOD_NOT_DEFINED, INSTANCE_METHOD_LOCALREGISTRATION, materialNumber );
	}
	
	/**
	 * Full constructor
	 * 
	 * @param metadataVersion The metadata version
	 * @param materialType The type of material identified by this umid
	 * @param materialNumberGenerationMethod The material number generation method
	 * @param instanceNumberGenerationMethod The instance number generation method			
	 * @param materialNumber The materialNumber to use for the value
	 */
	public UMID( byte metadataVersion, byte materialType, byte materialNumberGenerationMethod, byte instanceNumberGenerationMethod, BigInteger materialNumber )
	{
		this.setUniversalLabel( metadataVersion, materialType, materialNumberGenerationMethod, instanceNumberGenerationMethod );
		// Order matters: the label fills bytes 0..11, setExtended sizes the array and writes byte
		// 12, and the material number fills bytes 16..31. Instance bytes 13..15 stay zero.
		this.setExtended( false );
		this.setMaterialNumber( materialNumber );
	}

	/**
	 * Field initializers do not run on deserialization, so the instance number cache is marked
	 * "not cached" here.
	 */
	private void readObject( java.io.ObjectInputStream in ) throws java.io.IOException, ClassNotFoundException
	{
		in.defaultReadObject();
		this.instanceNumber = -1;
	}

	/**
	 * Set the universal label identifier information
	 * 
	 * @param metadataVersion The metadata version
	 * @param materialType The type of material identified by this umid
	 * @param materialNumberGenerationMethod The material number generation method
	 * @param instanceNumberGenerationMethod The instance number generation method
	 */
	public void setUniversalLabel( byte metadataVersion, byte materialType, byte materialNumberGenerationMethod, byte instanceNumberGenerationMethod )
	{
		this.value[ 0 ] = UMID.UNIVERSAL_LABEL_START;
		this.value[ 1 ] = UMID.LABEL_SIZE_12BYTE;
		this.value[ 2 ] = UMID.DESIGNATION_ISO_REGISTERED;
		this.value[ 3 ] = UMID.DESIGNATION_SMPTE_REGISTERED;
		this.value[ 4 ] = UMID.REGISTRY_CATAGORY_DICTIONARIES;
		this.value[ 5 ] = UMID.SPECIFIC_CATAGORY_METADATA_DICTIONARIES;
		this.value[ 6 ] = UMID.STRUCTURE_DICTIONARY_SMPTE_335M;
		// Byte 7 is the version, byte 10 the material type and byte 11 the two generation methods.
		// The rest of bytes 0..11 are fixed.
		this.setMetadataVersion( metadataVersion );
		this.value[ 8 ] = UMID.CLASS_IDENTIFIERS_LOCATORS;
		this.value[ 9 ] = UMID.SUBCLASS_GLOBAL_UNIQUE_IDENTIFIERS;
		this.setMaterialType( materialType );
		this.setMaterialNumberGenerationMethod( materialNumberGenerationMethod );
		this.setInstanceNumberGenerationMethod( instanceNumberGenerationMethod );
	}
	
	/**
	 * Set the metadata version to use
	 * 
	 * @param metadataVersion The metadata version
	 */
	public void setMetadataVersion( byte metadataVersion )
	{
		this.value[ 7 ] = metadataVersion;
	}
	
	/**
	 * Get the metadata version
	 * 
	 * @return metadata version
	 */
	public int getMetadataVersion()
	{
		// The byte is sign-extended, so versions above 0x7F come back negative.
		return this.value[ 7 ];
	}

	/**
	 * Set the material type for the UMID.
	 * 
	 * @param materialType The material type
	 */
	public void setMaterialType( byte materialType )
	{
		this.value[ 10 ] = materialType;
	}
	
	/**
	 * Get the material type for the UMID
	 * 
	 * @return The material identified by this UMID
	 */
	public int getMaterialType()
	{
		// Sign-extended like the version: types above 0x7F come back negative.
		return this.value[ 10 ];
	}
	
	/**
	 * Set the method that was used to generate the material number
	 * (stored in the upper four bits of byte 11)
	 * 
	 * @param method The method to set/use
	 */
	public void setMaterialNumberGenerationMethod( byte method )
	{
		// The lower four bits of byte 11 are kept, and the MATERIAL_METHOD_* constants already
		// stand in the upper four. For example, method 0x20 with byte 11 at 0x01 gives 0x21.
		this.value[ 11 ] = (byte) ( ( method & 0xF0 ) | ( this.value[ 11 ] & 0x0F ) );		
	}
	
	/**
	 * Get the method used to generate the material number
	 * 
	 * @return The material number generation method
	 */
	public byte getMaterialNumberGenerationMethod() 
	{
		// The upper four bits of byte 11, as the MATERIAL_METHOD_* constants give them.
		return (byte) ( this.value[ 11 ] & 0xF0 );
	}
	
	/**
	 * Set the method used to generate the instance number
	 * (stored in the lower four bits of byte 11)
	 * 
	 * @param method The method used to generate the instance number
	 */
	public void setInstanceNumberGenerationMethod( byte method )
	{
		// Method is ORed in without masking, so only values 0..15 leave the upper four bits of
		// byte 11 as they were.
		this.value[ 11 ] = (byte) ( method | ( this.value[ 11 ] & 0xF0 ) );
	}
	
	/**
	 * Get the method used to generate the instance number
	 * 
	 * @return The method used to generate the instance number
	 */
	public byte getInstanceNumberGenerationMethod()
	{
		return (byte) ( this.value[ 11 ] & 0x0F );
	}
	
	/**
	 * Specify if the UMID is extended (will "grow" or "shrink" the contents array)
	 * 
	 * @param extended true for the 64 byte extended form, false for the
	 * 						32 byte basic form.  Existing bytes are kept
	 * 						when growing and truncated when shrinking.
	 */
	public void setExtended( boolean extended )
	{
		int newSize = 0;
		
		if( extended )
		{
			newSize = UMID.EXTENDED_UMID_LENGTH;
		}
		else
		{
			newSize = UMID.BASIC_UMID_LENGTH;
		}
		
		// The array is only replaced when the size changes. When growing, bytes 32..63 start as
		// zero.
		if( ( newSize > 0 ) && ( this.value.length != newSize ) )
		{
			byte[] newValue = new byte[ newSize ];
			// Copies the shorter of the two lengths, so growing keeps all 32 bytes and shrinking
			// drops bytes 32..63.
			System.arraycopy( 
					this.value, 
					0, 
					newValue, 
					0,
					( ( this.value.length < newValue.length	) ? this.value.length : newValue.length )
				);
			this.value = newValue;
		}
		
		// Byte 12 holds the count of bytes after it: 32 - 13 = 19 (0x13) for basic, 64 - 13 = 51
		// (0x33) for extended. It is rewritten even when the size did not change.
		this.value[ 12 ] = (byte)( newSize - 13 );
	}
	
	/**
	 * Indicate if the UMID data is insatiated to "extended" length
	 * 
	 * @return true if the UMID is extended length
	 */
	public boolean isExtended()
	{
		// Extended is decided by array length alone; byte 12 is not consulted.
		return ( this.value.length == UMID.EXTENDED_UMID_LENGTH  );
	}
	
	/**
	 * Set the UMID to be a basic UMID (i.e. default value).  Same 
	 * behavior as setExtended( false )
	 * 
	 * @param basic set the UMID to "basic" if true
	 */
	public void setBasic( boolean basic )
	{
		this.setExtended( ! basic );
	}
	
	/**
	 * Indicate if the UMID data is insatiated to "basic" length
	 * 
	 * @return true if the UMID is basic length
	 */
	public boolean isBasic()
	{
		return ( this.value.length == UMID.BASIC_UMID_LENGTH );
	}
	
	/**
	 * Set the instance number to use
	 * 
	 * @param instanceNumber
	 */
	public void setInstanceNumber( final int instanceNumber )
	{
		synchronized( this.value )
		{
			// The instance number is stored as 24 bits, low byte first, and bits above 24 are
			// dropped. For example, 0x123456 gives byte 13 = 0x56, byte 14 = 0x34 and byte 15 =
			// 0x12.
			this.value[ 13 ] = (byte) ( ( instanceNumber & 0x000000FF ) );
			this.value[ 14 ] = (byte) ( ( instanceNumber & 0x0000FF00 ) >>> 8 );
			this.value[ 15 ] = (byte) ( ( instanceNumber & 0x00FF0000 ) >>> 16 );
			
			// Clearing the cache makes the next getInstanceNumber read the new bytes.
			this.instanceNumber = -1;
		}
	}
	
	/**
	 * Get the instance number of the Media
	 * 
	 * @return The instance number
	 */
	public int getInstanceNumber()
	{
		// -1 marks "not cached". A computed value is always 0..0xFFFFFF, so it is never negative.
		if( this.instanceNumber < 0 )
		{
			synchronized( this.value )
			{			
				this.instanceNumber = ( 0xFF & this.value[ 13 ] );
				this.instanceNumber += ( ( 0xFF & this.value[ 14 ] ) << 8 );
				this.instanceNumber += ( ( 0xFF & this.value[ 15 ] ) << 16 );
			}
		}
		
		return this.instanceNumber;
	}
	
	/**
	 * Set the material number to be a BigInteger
	 * 
	 * @param bigInt
	 */
	public void setMaterialNumber( BigInteger bigInt )
	{
		// A null BigInteger leaves the material number unchanged, so the constructors that pass
		// null keep bytes 16..31 at zero.
		if( bigInt != null )
		{
			synchronized( this.value )
			{
				// toByteArray is big-endian two's complement and may carry a leading sign byte.
				// For example, 300 gives {0x01, 0x2C}.
				byte[] materialNumber = bigInt.toByteArray();
				final int length = Math.min( 16, materialNumber.length );
				// Right-aligns the value in bytes 16..31 and zeroes the bytes above it. For 300,
				// length is 2 and startPos is 30, so bytes 30 and 31 are written. For arrays longer
				// than 16 (a sign byte), their last 16 bytes are copied.
				final int startPos = 16 + ( 16 - length );
				Arrays.fill( this.value, 16, startPos, (byte) 0x00 );
				System.arraycopy( materialNumber, materialNumber.length - length, this.value, startPos, length );
		
				this.materialNumber = null;
			}
		}
	}
	
	/**
	 * This implementation uses byte arrays to represent the 16 byte
	 * material number.  Longer values are truncated to 16 bytes and
	 * shorter ones are padded with zeros.
	 * 
	 * @param materialNumber set the materialNumber to the value
	 * 			provided.
	 */
	public void setMaterialNumber( byte[] materialNumber )
	{
		// Null or empty input leaves the current material number in place.
		if( ( materialNumber != null ) && ( materialNumber.length > 0 ) )
		{
			synchronized( this.value )
			{
				// Unlike the BigInteger form, this one left-aligns the bytes at byte 16.
				System.arraycopy( 
						materialNumber, 
						0, 
						this.value, 
						16, 
						( 16 < materialNumber.length ) ? 16 : materialNumber.length );
				
				// Zeroes the bytes after a short input. For example, 4 input bytes zero value
				// bytes 20..31. The loop does nothing for inputs of 16 or more bytes.
				for( int j = materialNumber.length; j < 16; j++ )
				{
					this.value[ 16 + j ] = (byte) 0x00;		
				}
				
				this.materialNumber = null;
			}
		}
	}

	/**
	 * Get the material number portion of this UMID
	 * 
	 * @return The 16 byte material number for this UMID
	 */
	public byte[] getMaterialNumber()
	{ 
		// The cached array is returned directly, so a caller's changes to it show up in later
		// calls until a setter clears the cache. They never reach value.
		if( this.materialNumber == null )
		{
			synchronized( this.value )
			{
				this.materialNumber = new byte[ 16 ];
				System.arraycopy( this.value, 16, this.materialNumber, 0, 16 );
			}
		}
		
		return this.materialNumber;
	}
	
	/** Look-up table for printer */
	private static final char[] digits = {
		'0' , '1' , '2' , '3' , '4' , '5' ,  '6' , '7' ,
		'8' , '9' , 'A' , 'B' , 'C' , 'D' ,  'E' , 'F'
	};
	
	/**
	 * Method to return a String respresentation of the UMID in the form
	 * of a hex string: "0x" followed by two upper case hex digits per byte.
	 * 
	 * @return The UMID in the form of a hex string
	 * 
	 * @see Object#toString()
	 */
	public String toString()
	{
		final StringBuilder buffer = new StringBuilder();
		
		buffer.append( "0x" );
		
		for( int index = 0; index < this.value.length; index++ )
		{
			// Each byte gives two upper case hex digits, so a basic UMID prints as "0x" plus 64
			// characters. That is 66 characters, a length setXmlValue accepts.
			buffer.append( digits[ ( this.value[ index ] & 0xF0 ) >>> 4 ] );
			buffer.append( digits[ (int) this.value[ index ] & 0x0F ] );
		}
		
		return buffer.toString();
	}
	
	/**
	 * Equals implementation.  Will return true if and o in obj
	 * is also a UMID and the value field is the same between
	 * the two objects via equals()
	 * 
	 * @param obj The other object to compare against
	 * 
	 * @return true if the equals conditions detailed above are met,
	 * 			false otherwise.
	 * 
	 * @see Object#equals(Object)
	 */
	public boolean equals( Object obj )
	{
		if ( obj instanceof UMID )
		{
			// Whole arrays are compared, so a basic and an extended UMID never match, even when
			// their first 32 bytes are equal.
			return Arrays.equals( this.value, ( (UMID) obj ).value ); 
		}
		else
		{
			return false;
		}
	}
	
	/**
	 * Overridden hashCode method for a UMID
	 * 
	 * @return the hashcode for a UMID
	 * 
	 * @see Object#hashCode()
	 */
	public int hashCode()
	{
		// Computed from the bytes on every call, so it follows every setter.
		int hash = 0;
		for( int i = 0; i < this.value.length; i++ )
		{
			hash = 31 * hash + this.value[ i ];
		}
		
		return hash;
	}
	
	/**
	 * Create a UMID from its hex string representation
	 * 
	 * @param umid The hex string, with or without a leading "0x"
	 * 
	 * @return The parsed UMID
	 */
	public static UMID fromString( final String umid) throws NumberFormatException
	{
		// The no-argument constructor leaves a zeroed 32 byte array, which setXmlValue then
		// replaces.
		UMID newUMID = new UMID();
		newUMID.setXmlValue( umid );
		return newUMID;
	}
	
	/**
	 * Method for XML marshalling
	 * 
	 * @return XML string value of the UMID
	 */
	protected String getXmlValue() 
	{
		return this.toString();
	}
	
	/**
	 * Method for XML un-marshalling
	 * 
	 * @param umid The string representation of the UMID
	 */
	@XmlValue
	protected void setXmlValue( final String umid ) throws  NumberFormatException
	{
		// A null string throws NullPointerException here, not NumberFormatException.
		char[] chars = umid.toCharArray();
	
		int startingIndex = 0;
		// Only a lower case "0x" is recognised as the prefix.
		if( chars.length > 1 && chars[0] == '0' && chars[1] == 'x' )
			startingIndex = 2;
	
		// Accepted lengths are 32 or 64 bytes of hex (64 or 128 characters) after the prefix.
		if( chars.length - startingIndex != 64 && chars.length - startingIndex != 128 )
			throw new NumberFormatException( "\"" + umid + "\" is not a valid UMID.  Must repesent 32 or 64 bytes!" );
	
		// For example, 66 characters with the prefix give (66 - 2) / 2 = 32 bytes.
		byte[] newValue = new byte[ ( chars.length - startingIndex ) / 2 ];
	
		int pos = 0;
		for( int i = startingIndex; i < chars.length - 1; i += 2 )
			newValue[pos++] = (byte) ( ( Character.digit( chars[ i ], 16 ) << 4 ) + Character.digit( chars[ i + 1 ], 16 ) );
	
		synchronized( this.value )
		{
			// The parsed array replaces value outright, so its length decides isExtended, and both
			// cached parts are reset.
			this.value = newValue;
			this.instanceNumber = -1;
			this.materialNumber = null;
		}
	}
}
