/*
 * Builds and checks byte frames that start with '&' and '%' (or '$') and end with a one-byte
 * checksum. encodeData joins the header, fields and payload with concat and appends
 * calculateCheckSum's byte; checkIfNovax recomputes that checksum over a received frame and
 * compares it with the last byte.
 */
package com.welnotro.navigator.backend;

import java.util.ArrayList;
import java.util.List;

public class NovaXCheck {
	
	
	public static boolean checkIfNovax(byte[] dataInput){
		boolean result = false;
		// Frames of two to four bytes get past this test but still fail, because calculateCheckSum
		// returns null for them.
		if(dataInput!=null && dataInput.length>1){
		char header = (char) (dataInput[0] & 0xFF);
		char cmd= (char) (dataInput[1] & 0xFF);
		int length=dataInput.length;
		byte lastCheck=dataInput[length-1];
		if(header=='&'&& (cmd=='%'||cmd=='$')){
			// The frame is valid only when its last byte equals the checksum of the bytes from
			// index 2 up to the second-to-last byte; a frame too short to have one is not valid.
			byte[] sx=calculateCheckSum(dataInput,length,6);
			if(sx!=null && sx[0]==lastCheck){
				result=true;
			}else{
				result=false;
			}
		}
		}
		return result;
	}

	/**
	 * Returns min up to max-1, taken modulo 256 and wrapping past 255 when max is below min:
	 * min=250, max=3 gives length 9 and 250..255,0,1,2; equal bounds give an empty array.
	 */
	public static int[] genRange(int min, int max) {
	     List<Integer> myList = new ArrayList<Integer>(); 
	     int length; 
	     int[] ret;
	
	     if(max >= min){
	    	 length=(max - min);
	    }else{
	    	 length=(max - min + 256);
	    }
	     
	     if (length != 0) 
	     {             
	         for(int i=0; i < length; i++) 
	         {
	        	    int num= (min + i) % 256 ;
	                myList.add( num % 256 );
	         }
	     }
	     else {
	    	 ret = new int[0]; 
	         return ret;
	     }

	     //converting List<Integer> to int[]
	     ret = new int[myList.size()]; 
	     int i = 0;

	     for(Integer e: myList){ret[i++] = e;
	     }

	     return ret;
	}
	
	/**
	 * The frame is 0x26 0x25, index, a zero byte, desp, length, payload, checksum. With length 0
	 * the loop stops before index 5, so only index, the zero byte and desp are summed.
	 */
	public static byte[] encodeData(byte[] dataInput, int index, char desp, int length){
		byte[] initial = {(byte) 0x26,(byte) 0x25};
		byte[] indexByte = {(byte) index};
		byte[] initByte = new byte[2];
		initByte[1] = (byte) desp;
		byte[] lengthByte = {(byte) length};
		byte[] preff2=concat(concat(concat(initial, indexByte), initByte), lengthByte);
		byte[] resu;
		if(length > 0){
			byte[] preff3 = concat(preff2, dataInput);
			// length+7 makes the checksum loop stop just before index length+6, so it covers
			// index, the zero byte, desp, the length and the payload.
			byte[] checkSumByte = calculateCheckSum(preff3, length+7, length);
			resu = concat(preff3, checkSumByte);
		}else{
			byte[] checkSumByte = calculateCheckSum(preff2, length+6, length);
			resu = concat(preff2, checkSumByte);
		}
		return resu;
	}


	public static byte[] stringToBytesASCII(String str) {
	    char[] buffer = str.toCharArray();
	    byte[] b = new byte[buffer.length];
	    for (int i = 0; i < b.length; i++) {
	        b[i] = (byte) buffer[i];
	    }
	    return b;
	}

	
	 public static byte[] concat(byte[] A, byte[] B) {
	        int aLen = A.length;
	        int bLen = B.length;
	        byte[] C= new byte[aLen+bLen];
	        System.arraycopy(A, 0, C, 0, aLen);
	        System.arraycopy(B, 0, C, aLen, bLen);
	        return C;
	    }
	
	/**
	 * Sums signed bytes from index 2 to length-2, adds 0x77 and keeps the low eight bits through
	 * the last two hex digits; bytes 1 and 2 give 0x7A, and a negative sum still yields its low
	 * byte.
	 */
	public static byte[] calculateCheckSum(byte[] rawData, int length, int startIndex){
		int dataSum=0;
		int sumIndex=0x77; // magic number for checksum summarization
		byte[] result = new byte[1];
		String hex;
		if (rawData.length>=5) {
			for ( int i=2 ; i<(length-1); i++){
				byte value = rawData[i];
				dataSum+=value;
	         }
			hex = Integer.toHexString(dataSum+sumIndex);
			if(hex.length()==1){
				String mHex = "0"+hex;
				result[0] = (byte) Integer.parseInt(mHex, 16);
			}else if(hex.length()==2){
				result[0] = (byte) Integer.parseInt(hex, 16);
			}else{
				String mHex = hex.substring(hex.length()-2,hex.length());
				result[0] = (byte) Integer.parseInt(mHex, 16);
			}
	      }else{
	    	  return null;
	      }
		return result;
	}
	
	/**
	 * Keeps the low 16 bits in little-endian order: 0x1234 gives {0x34, 0x12}.
	 */
	public static byte[] intToUnsigned(int ft){
		byte[] resultF = new byte[2];
		resultF[0] = (byte) (ft & 0xff);
		resultF[1] = (byte) ((ft >> 8) & 0xff);
		return resultF;
	}
	
	
}
