package com.pelviza.serial.ports;

import java.util.Objects;

/**
 * Plain holder of four serial settings; the fields are public and setParams stores them unchecked.
 */
public class SerialConnectionParams 
{
	public int  baudrate;
	public int  dataBits;
	public int  stopBits;
	public int  parity;			// Ignore flow control
	
	/**
	 * SerialConnectionParams class constructor.
	 * <p>
	 * Constructor uses the setParams method with the parameters given.
	 * </p>
	 * @param baudrate  Baudrate param.
	 * @param dataBits  Data bits param.
	 * @param stopBits  Stop bits param.
	 * @param parity	Parity param.
	 */
	public SerialConnectionParams (int baudrate, int dataBits, int stopBits, int parity)
	{
		setParams(baudrate, dataBits, stopBits, parity);
	}
	
	/**
	 * This method copies the params to the internal variables. 
	 * <p>
	 * Constructor uses the setParams method with the parameters given.
	 * </p>
	 * @param baudrate  Baudrate param.
	 * @param dataBits  Data bits param.
	 * @param stopBits  Stop bits param.
	 * @param parity	Parity param.
	 */
	public void setParams (int baudrate, int dataBits, int stopBits, int parity)
	{
		this.baudrate = baudrate;
		this.dataBits = dataBits;
		this.stopBits = stopBits;
		this.parity = parity;
	}
	
	@Override
	public boolean equals(Object con)
	{
		// Equal only when all four fields match. For any other type, or null, the Object.equals
		// fallback gives false.
		if (con instanceof SerialConnectionParams)
			if ( (((SerialConnectionParams)con).baudrate == this.baudrate) &&
				 (((SerialConnectionParams)con).dataBits == this.dataBits) &&
				 (((SerialConnectionParams)con).stopBits == this.stopBits) &&
				 (((SerialConnectionParams)con).parity == this.parity) )
			{
				return true;
			}
			else
			{
				return false;
			}
		else
		{
			return super.equals(con);
		}
	}
	
	@Override
	public int hashCode()
	{
		// Built from the same four fields as equals, so equal params hash alike.
		return Objects.hash(this.baudrate, this.dataBits, this.stopBits, this.parity);
	}
	
	@Override
	public String  toString ()
	{
		// Comma-joined in field order, e.g. "115200,8,1,0" for USB_SERIAL_PARAMS.
		return new StringBuilder(String.valueOf(this.baudrate)).
				append(",").append(this.dataBits).append(",").append(this.stopBits).append(",").
				append(this.parity).toString();
	}
}
