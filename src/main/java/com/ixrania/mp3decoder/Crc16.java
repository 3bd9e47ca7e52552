/*
 * Computes a 16-bit CRC bit by bit: add_bits feeds bits in, and checksum returns the register and
 * resets it to all ones.
 */
package com.ixrania.mp3decoder;

public final class Crc16 {
  // x^16 + x^15 + x^2 + 1
  // CRC-IBM
  private static short polynomial=(short)(((1<<15)|(1<<2))|1);
  // 0x8005
  private short crc;

  public void add_bits(int bitstring, int length)
    {   int bitmask = 1 << (length-1);
        do
          {   if (((crc & 0x8000)==0) ^ ((bitstring & bitmask)==0))
                {   crc<<= 1;
                    crc^=polynomial;
                }
              else crc<<= 1;
          }
        while((bitmask>>>=1)!=0);
    }

  public short checksum()
    {   short sum = crc; crc = -1;
        return sum;
    }

  public Crc16()
    {crc =-1;}  // -1  or  (0xffff )

} // class crc
