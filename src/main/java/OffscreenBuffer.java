/*
 * Loads a level's geometry, texture and sprite data from classpath binaries into shared static
 * arrays, then renders first-person frames from them into pixels. The calls must come in order:
 * initialize (once screenWidth and screenHeight are set), then loadMap, then loadLevelData.
 * loadLevelData reads the rest of the map stream, converts the sprite shapes and unpacks the 4-bit
 * texels; unloadLevel drops the per-level arrays. Each frame, setCamera builds a
 * rotation-and-translation transform, clears the per-column depthBuffer, paints the background and
 * walks the BSP tree front to back. Wall segments are clipped to a 90-degree view, projected and
 * drawn column by column through drawColumn, while visible things are gathered into a depth-sorted
 * list and drawn afterwards, farthest first. Every method shares the static fields, including the
 * scratch clipSegment, so calls must not overlap.
 */
import java.io.IOException;
import java.io.InputStream;

public final class OffscreenBuffer {
	public static int screenWidth;
	public static int screenHeight;
	/**
	 * Screen row at eye level; the tops of walls and shapes are placed relative to it.
	 */
	public static int horizon;
	/**
	 * Vertical eye offset in texel units; wall tops sit (32 - cameraHeight) units above horizon,
	 * scaled by distance.
	 */
	public static int cameraHeight = 4;
	/**
	 * Row-major ARGB frame, screenWidth pixels per row; this class never assigns it, so it must be
	 * set before setCamera draws.
	 */
	public static int[ ] pixels;
	public static BspNode[ ] nodes;
	public static MapObject[ ] segs;
	public static Thing[ ] things;
	/**
	 * Keys from the map, searched by findTextureKey on their low ten bits, which also index a cell
	 * of tileFlags.
	 */
	public static int[ ] textureKeys;
	/**
	 * Three ints per definition: a signed kind byte and two 32-bit values, as read from the map.
	 */
	public static int[ ] thingDefs;
	public static StringBuffer[ ] textStrings;
	/**
	 * One byte per cell of a 32-by-32 grid, index y * 32 + x, with cells 64 map units wide;
	 * loadLevelData ORs bit 4, bit 8 and two low bits into it.
	 */
	public static byte[ ] tileFlags;
	public static StringBuffer mapName;
	public static int mapFlags;
	public static int fogColor;
	public static int spawnCell;
	public static int spawnAngle;
	/**
	 * Eight Things each, appended after the map's things in things; loadLevelData does not link
	 * them into BSP nodes.
	 */
	public static Thing[ ] hudSprites;
	public static Thing[ ] overlaySprites;
	/**
	 * Index in things of the first overlay Thing.
	 */
	public static int overlaySpriteStart;
	/**
	 * Each of these holds the drop in DoomRPG.runtime.freeMemory across one load step.
	 */
	public static long mapLoadMemory;
	public static long messageMemory;
	public static long thingsMemory;
	public static long spriteMemory;
	public static long segMemory;
	public static long thingLoadMemory;
	public static long nodeMemory;
	public static long texelMemory;
	public static long paletteMemory;
	public static long mappingMemory;
	/**
	 * One colour per column, filled from entry 0 by loadLevelData so that drawBackground can copy
	 * a whole row with one arraycopy.
	 */
	public static int[ ] ceilingColors;
	public static int[ ] floorColors;
	/**
	 * When set, the 16 colours copied for the next texture get red raised by 64 and green and blue
	 * halved.
	 */
	public static boolean highlightEnabled;
	/**
	 * 2D view transform set by setCamera: view x, the forward distance, is x * transformXX + y *
	 * transformXY + transformXOffset; view y, the sideways offset, uses the Y terms the same way.
	 */
	public static int transformXX;
	public static int transformXY;
	public static int transformXOffset;
	public static int transformYX;
	public static int transformYY;
	public static int transformYOffset;
	/**
	 * 256 entries per full turn, read from sintable.bin; setCamera reads the cosine at index + 64.
	 */
	public static int[ ] sinTable;
	/**
	 * Debug switches: drawingDisabled skips pixel writes, clippingDisabled stops isBoxVisible from
	 * skipping any node, bruteForceRender replaces the BSP walk, and skipSegs and skipThings leave
	 * out walls or things.
	 */
	public static boolean drawingDisabled = false;
	public static boolean clippingDisabled = false;
	public static boolean bruteForceRender = false;
	public static boolean skipSegs = false;
	public static boolean skipThings = false;
	/**
	 * Per-frame statistics, reset at the start of renderBsp and renderBruteForce.
	 */
	public static int visitedSegs, drawnWallSegs, visitedNodes, visitedThings, drawnTexturedSegs;
	/**
	 * Eye position after setCamera moves it 16 units back; used for back-face culling, BSP
	 * ordering and node rejection.
	 */
	public static int playerX;
	public static int playerY;
	/**
	 * Per-column distance of the nearest wall drawn this frame; Integer.MAX_VALUE marks a column
	 * no wall has reached. Walls write it, shapes only test it.
	 */
	public static int[ ] depthBuffer;
	/**
	 * Head of the visible things, linked through nextSorted in descending depth.
	 */
	public static Thing sortedThings;
	/**
	 * Work lists of the unique wall texture ids and shape ids a level needs, with room for 64 and
	 * 256; both are nulled once their data is loaded.
	 */
	public static int[ ] wallTextureIds;
	public static int wallTextureCount;
	public static int[ ] spriteIds;
	public static int spriteIdCount;
	/**
	 * One byte per texel, holding an index from 0 to 15 into tintBuffer.
	 */
	public static byte[ ] texelData;
	/**
	 * ARGB colours; each texture or shape uses the 16 consecutive entries that start at its
	 * mapping's palette offset.
	 */
	public static int[ ] palette;
	/**
	 * Converted shapes: for each, a two-short texel position, the first and last column, a column
	 * offset table, then for each column a list of two-short runs ending in 127.
	 */
	public static short[ ] shapeData;
	/**
	 * Pairs per id: entry 2 * id is a texel offset, into wtexels.bin while loading and into
	 * texelData afterwards; entry 2 * id + 1 is a palette offset.
	 */
	public static int[ ] wallMappings;
	/**
	 * Pairs per shape id: entry 2 * id is a byte offset into bitshapes.bin until loadSpriteShapes
	 * rewrites it as a shapeData offset; entry 2 * id + 1 is a palette offset.
	 */
	public static int[ ] spriteMappings;
	/**
	 * Translate map texture and thing numbers into wall texture ids and shape ids.
	 */
	public static short[ ] wallTextureNumbers;
	public static short[ ] spriteNumbers;
	public static int shapeDataLength;
	public static Class resourceClass;
	/**
	 * Every file read goes through this 256-byte buffer, which is why all loaders read in chunks
	 * of at most 256 bytes.
	 */
	public static byte[ ] readBuffer;
	public static InputStream mapStream;
	public static InputStream mapAltStream;
	/**
	 * The 16 colours of the texture being drawn; drawColumn indexes them with 4-bit texels.
	 */
	public static final int[ ] tintBuffer = new int[ 16 ];
	/**
	 * Centre of the screen in 16.16 minus half a pixel, added to every projected x.
	 */
	public static int screenOffset;
	/**
	 * Scratch segment shared by traversal, sprite drawing and node tests; its vertices are
	 * overwritten on every use.
	 */
	public static final MapObject clipSegment = new MapObject( );
	/**
	 * Index into segs of the seg being drawn; renderSegment marks that entry.
	 */
	public static int currentIndex;
	
	public static long frameStartTime;
	public static long frameEndTime;
	
	public static final short readShort( int off )
	{
		// Little-endian signed 16-bit value at off in readBuffer: bytes 0x34, 0x12 give 0x1234,
		// and bytes 0xFF, 0xFF give -1.
		return ( short ) ( ( readBuffer[ off ] & 255 ) + ( ( readBuffer[ off + 1 ] << 8 & 65280 ) ) );
	}
	
	public static final int readInt( int off )
	{
		// Little-endian 32-bit value with the byte at off + 3 most significant: bytes 01 00 00 80
		// give 0x80000001.
		return ( readBuffer[ off + 3 ] << 24 & ~16777215 ) | ( ( readBuffer[ off + 2 ] << 16 & 0xff0000 ) | ( ( readBuffer[ off + 1 ] << 8 & 65280 ) | ( readBuffer[ off + 0 ] & 255 ) ) );
	}

	// Reads an unsigned byte and scales it by 8.
	public static final short readShiftedByte( int off )
	{
		// Example: byte 0xFF gives 255 * 8 = 2040, so map coordinates run from 0 to 2040 in steps
		// of 8.
		return ( short ) ( ( readBuffer[ off ] & 255 ) << 3 );
	}

	// Binary search of textureKeys by their low ten bits.
	public static final int findTextureKey( int tile )
	{
		// Requires keys sorted by their low ten bits; high is exclusive. Searching for 10 among
		// low bits 3, 7, 9, 12: mid 2 (9) sets low to 2, mid 3 (12) sets high to 3, mid 2 again
		// equals high - 1, so the loop ends and -1 is returned.
		int[ ] keys = textureKeys;
		int low = 0;
		int high = keys.length;
		int mid;
		do
		{
			mid = low + ( high - low >> 1 );
			int key = keys[ mid ] & 1023;
			if ( key == tile )
				return mid;
			if ( tile < key )
				high = mid;
			else low = mid;
		}
		while ( mid != 0 && mid != high - 1 );
		return -1;
	}

	/**
	 * Sums the run lengths over every column of a shape already converted by loadSpriteShapes,
	 * which gives the number of opaque texels it owns.
	 */
	public static final int getShapeLength( int num )
	{
		int res = 0;
		int ofs = spriteMappings[num * 2 ];
		short minCoord = shapeData[ ofs + 2 ];
		short maxCoord = shapeData[ ofs + 3 ];
		int ii = ofs + 4;
		for ( int i = minCoord; i <= maxCoord; i++ )
		{
			// Table entry plus 2 lands on the column's first run; a run's first short has its
			// start in the low byte and its length in the high byte, and 127 in the low byte ends
			// the column.
			int ptr = ofs + shapeData[ ii + ( i - minCoord ) ] + 2;			
			while ( ( shapeData[ ptr ] & 255 ) != 127 )
			{
				res += shapeData[ ptr ] >> 8;
				ptr += 2;
			}
		}
		// Rounded up to even because the sprite file stores two texels per byte: 5 becomes 6.
		return ( res + 1 & ~1 );
	}
	
	public static final int getTexelPosition( int num )
	{
		int ofs = spriteMappings[ num * 2 ];
		// The 32-bit texel position is kept as two shorts, low half first.
		return ( shapeData[ ofs ] & 0xffff ) | ( shapeData[ ofs + 1 ] << 16 );
	}
	public static final void loadWallTexels()
		throws Exception
	{
		texelMemory = DoomRPG.runtime.freeMemory( );
		// Sorting by source offset lets both texel files be read strictly forward, as an
		// InputStream cannot move back, and it puts ids that share an offset next to each other so
		// their data is unpacked once.
		for ( int i = 0; i < wallTextureCount - 1; i++ )
		{
			for ( int j = 0; j < wallTextureCount - 1 - i; j++ )
			{
				if ( wallMappings[ wallTextureIds[ j + 1 ] * 2 ] < wallMappings[ wallTextureIds[ j ] * 2 ] )
				{
					int tmp = wallTextureIds[ j ];
					wallTextureIds[ j ] = wallTextureIds[ j + 1 ];
					wallTextureIds[ j + 1 ] = tmp;
				}
			}
		}
		// Sprites are ordered by texel position the same way; getTexelPosition reads converted
		// shapeData, so loadSpriteShapes must already have run.
		for ( int i = 0; i < spriteIdCount - 1; i++ )
		{
			for ( int j = 0; j < spriteIdCount - 1 - i; j++ )
			{
				if ( getTexelPosition( spriteIds[ j + 1 ] ) < getTexelPosition( spriteIds[ j ] ) )
				{
					int tmp = spriteIds[ j ];
					spriteIds[ j ] = spriteIds[ j + 1 ];
					spriteIds[ j + 1 ] = tmp;
				}
			}
		}
		// One byte per texel: 4096 for each wall texture plus each sprite's even length. Ids that
		// share data are still counted, so the array can be larger than the part that gets filled.
		int total_size = wallTextureCount * 64 * 64;
		int[ ] spriteSize = new int[ spriteIdCount ];
		for ( int i = 0; i < spriteIdCount; i++ )
		{
			spriteSize[ i ] = getShapeLength( spriteIds[ i ] );
			total_size += spriteSize[ i ];
		}
		texelData = new byte[ total_size ];

		InputStream inputStream = resourceClass.getResourceAsStream( "/wtexels.bin" );
		// ScreenView.pollFrame is called here and after every third distinct texture or sprite;
		// the counter c is shared by both loops.
		ScreenView.pollFrame( );
		int c = 0;
		int diff = 0;
		int streamPos = 0;
		int texelPos = 0;
		int currentOffset = -1;
		int prev_texelPosition = 0;
		readFully( inputStream, readBuffer, 4 );
		// Header value; doubled, it is the position where sprite texel positions begin in the
		// second file.
		int texel_count = readInt( 0 );

		for ( int i = 0; i < wallTextureCount; i++ )
		{
			int ofsPos = wallTextureIds[ i ] * 2;
			int ofs = wallMappings[ ofsPos ];
			// An id whose offset equals the previous one reuses that unpack instead of reading
			// again.
			if ( ofs != currentOffset )
			{
				currentOffset = ofs;
				c++;
				if ( c == 3 )
				{
					ScreenView.pollFrame( );
					c = 0;
				}
				// Offsets count texels and the file holds two per byte, so a gap of 4096 texels
				// skips 2048 bytes in eight 256-byte reads. An offset behind streamPos throws,
				// since the stream cannot go back to it.
				if ( ofs > streamPos )
				{
					diff = ( ofs - streamPos ) / 2;
					for ( int b = 0; b < diff; b += 256 )
					{
						int readAmount = 256;
						if ( b + 256 > diff )
							readAmount = diff - b;
						readFully( inputStream, readBuffer, readAmount );
					}
					streamPos += ( ofs - streamPos );
				}
				else if ( streamPos == ofs )
				{
					// Do Nothing.
				}
				else throw new Exception( "passed texture offset "
						+ "texOfs:" + ofs + " streamPos:" + streamPos );

				prev_texelPosition = texelPos;
				// Two 4-bit texels are packed in each byte.
				int size = 64 * 64 / 2;
				for ( int lp = 0; lp < size; lp += 256 )
				{
					int readSize = 256;
					if ( lp + 256 > size )
						readSize = size - lp;
					readFully( inputStream, readBuffer, readSize );
					for ( int b = 0; b < readSize; b++ )
					{
						int ch = readBuffer[ b ] & 255;
						// Low nibble first: byte 0xA3 yields texels 3 then 10.
						texelData[ texelPos++ ] = ( byte ) ( ch & 15 );
						texelData[ texelPos++ ] = ( byte ) ( ch >> 4 & 15 );
					}
				}
				// streamPos counts texels, 4096 per 64-by-64 texture.
				streamPos += size * 2;
				// From now on the entry indexes texelData, which is what drawWallSegment reads.
				wallMappings[ wallTextureIds[ i ] * 2 ] = prev_texelPosition;
			}
			else wallMappings[ ofsPos ] = prev_texelPosition;
		}

		inputStream.close( );
		// After this, addWallTexture needs a new array, which loadLevelData allocates.
		wallTextureIds = null;
		System.gc( );

		int spriteStreamPos = 0;
		int startTexel = -1;
		inputStream = resourceClass.getResourceAsStream( "/stexels.bin" );
		readFully( inputStream, readBuffer, 4 );
		// Sprite positions continue from the wall data, so this stream's position starts at twice
		// the header value; its own 4-byte header was skipped just above.
		texel_count *= 2;
		spriteStreamPos = texel_count;

		for ( int i = 0; i < spriteIdCount; i++ )
		{
			int ofsPos = spriteMappings[ spriteIds[ i ] * 2 ];
			if ( ofsPos != startTexel )
			{
				startTexel = ofsPos;
				c++;
				if ( c == 3 )
				{
					ScreenView.pollFrame( );
					c = 0;
				}
				int texelPosition = shapeData[ ofsPos ] & 0xffff | shapeData[ ofsPos + 1 ] << 16;
				int texelSize = spriteSize[ i ];

				prev_texelPosition = texelPos;
				if ( texelPosition > spriteStreamPos )
				{
					diff = ( texelPosition - spriteStreamPos ) / 2;
					for ( int b = 0; b < diff; b += 256 )
					{
						int d = 256;
						if ( b + 256 > diff )
							d = diff - b;
						readFully( inputStream, readBuffer, d );
					}
					spriteStreamPos += diff * 2;
				}
				else if ( texelPosition == spriteStreamPos )
				{
					// Do Nothing.
				}
				else throw new Exception( "passed texel position: "
						+ "texelBase:" + texelPosition + " streamPos:" + spriteStreamPos );

				// texelSize is even, so halving gives the exact byte count.
				int size_L = texelSize / 2;
				for ( int lp = 0; lp < size_L; lp += 256 )
				{
					int readSize = 256;
					if ( lp + 256 > size_L )
						readSize = size_L - lp;
					readFully( inputStream, readBuffer, readSize );
					for ( int b = 0; b < readSize; b++ )
					{
						int ch = readBuffer[ b ] & 255;
						texelData[ texelPos++ ] = ( byte ) ( ch & 15 );
						texelData[ texelPos++ ] = ( byte ) ( ch >> 4 & 15 );
					}
				}
				spriteStreamPos += ( texelSize / 2 ) * 2;
				// The shape's texel position now points into texelData; drawShapedSegment and
				// drawScaledSprite add each run's texel index to it.
				shapeData[ ofsPos ] = ( short ) ( prev_texelPosition & 65535 );
				shapeData[ ofsPos + 1 ] = ( short ) ( prev_texelPosition >> 16 & 65535 );
			}
			else
			{
				shapeData[ ofsPos ] = ( short ) ( prev_texelPosition & 65535 );
				shapeData[ ofsPos + 1 ] = ( short ) ( prev_texelPosition >> 16 & 65535 );
			}
		}

		spriteIds = null;
		inputStream.close( );
		System.gc( );

		texelMemory -= DoomRPG.runtime.freeMemory( );
	}

	public static final void loadPalettes( )
		throws Exception
	{
		System.gc( );
		paletteMemory = DoomRPG.runtime.freeMemory( );
		// Opened twice: first to read the byte count from the header so the array can be
		// allocated, then again to read the entries after that header.
		InputStream inputStream = resourceClass.getResourceAsStream( "/palettes.bin" );
		readFully( inputStream, readBuffer, 4 );
		int samples = readInt( 0 );
		inputStream.close( );
		System.gc( );
		// Two bytes per colour.
		palette = new int[ samples / 2 ];
		inputStream = resourceClass.getResourceAsStream( "/palettes.bin" );
		readFully( inputStream, readBuffer, 4 );
		int j = 0;
		for ( int i = 0; i < samples; i += 256 )
		{
			int size = 256;
			if ( i + 256 > samples )
				size = samples - i;
			readFully( inputStream, readBuffer, size );
			for ( int ptr = 0; ptr < size; ptr += 2 )
			{
				// Red sits in the low 5 bits, green in the next 6 and blue in the top 5; the masks
				// drop the sign bits that readShort extends.
				int color = readShort( ptr );
				int r = color & 31;
				// Copying the top bits into the low bits keeps full intensity full: 5-bit 31
				// becomes 248 | 7 = 255, 16 becomes 132, and 6-bit 63 becomes 255.
				r = ( r << 3 ) | ( r >> 2 );
				int g = color >> 5 & 63;
				g = ( g << 2 ) | ( g >> 4 );
				int b = color >> 11 & 31;
				b = ( b << 3 ) | ( b >> 2 );
				// Alpha is forced to opaque.
				palette[ j++ ] = -16777216 | ( r << 16 ) | ( g << 8 ) | ( b << 0 );
			}
		}
		inputStream.close( );
		System.gc( );
		paletteMemory -= DoomRPG.runtime.freeMemory( );
	}

	public static final void loadSpriteShapes( )
		throws Exception
	{
		System.gc( );
		spriteMemory = DoomRPG.runtime.freeMemory( );
		// One short per file byte, values 0 to 255; shapeDataLength came from the header read in
		// initialize.
		short[ ] rawShapeData = new short[ shapeDataLength ];
		InputStream inputStream = resourceClass.getResourceAsStream( "/bitshapes.bin" );
		readFully( inputStream, readBuffer, 4 );
		int ptr = 0;
		for ( int i = 0; i < shapeDataLength; i += 256 )
		{
			int size = 256;
			if ( i + 256 > shapeDataLength )
				size = shapeDataLength - i;
			readFully( inputStream, readBuffer, size );
			for ( int ii = 0; ii < size; ii++ )
				rawShapeData[ ptr++ ] = ( short ) ( readBuffer[ ii ] & 255 );
		}
		inputStream.close( );
		System.gc( );
		// Sorting by source offset puts ids that share a shape next to each other, so the passes
		// below convert each distinct shape once and lay out shapeData in file order.
		for ( int i = 0; i < spriteIdCount - 1; i++ )
		{
			for ( int j = 0; j < spriteIdCount - 1 - i; j++ )
			{
				if ( spriteMappings[ spriteIds[ j + 1 ] * 2 ] < spriteMappings[ spriteIds[ j ] * 2 ] )
				{
					int tmp = spriteIds[ j ];
					spriteIds[ j ] = spriteIds[ j + 1 ];
					spriteIds[ j + 1 ] = tmp;
				}
			}
		}
		int dataSize = 0;
		int currentPointer = -1;
		for ( int i = 0; i < spriteIdCount; i++ )
		{
			int shapeIndex = spriteIds[ i ];
			int p = spriteMappings[ shapeIndex * 2 ];
			// Bytes 6 and 7 of a source shape give, little-endian, how many shorts its converted
			// form takes; the sum is taken once per distinct shape.
			int size = ( rawShapeData[ p + 6 ] & 255 ) | ( ( rawShapeData[ p + 7 ] << 8 & 65280 ) );
			if ( p != currentPointer )
			{
				currentPointer = p;
				dataSize += size;
			}
		}
		ScreenView.pollFrame( );
		int c = 0;
		shapeData = new short[ dataSize ];
		int numTiles = 0;
		int shapePtr = 0;
		int shapePtrPrev = 0;
		int currentPtr = -1;
		for ( int i = 0; i < spriteIdCount; i++ )
		{
			int shapeIndex = spriteIds[ i ];
			int p = spriteMappings[ shapeIndex * 2 ];
			if ( p != currentPtr )
			{
				c++;
				if ( c == 3 )
				{
					ScreenView.pollFrame( );
					c = 0;
				}
				currentPtr = p;
				// Bytes 8 to 11 are two first/last pairs. The first pair sets the number of column
				// table entries and is stored as the shape's column range; the second is the span
				// scanned across each entry's bitmask.
				int height = ( rawShapeData[ p + 8 + 1 ] ) - ( rawShapeData[ p + 8 ] ) + 1;
				int width = ( rawShapeData[ p + 8 + 3 ] ) - ( rawShapeData[ p + 8 + 2 ] ) + 1;
				// Each entry's bitmask takes one bit per position, rounded up to whole bytes: a
				// span of 13 needs 2 bytes.
				int width_spread = ( ( width % 8 ) != 0 ? 1 : 0 ) + ( width / 8 );
				shapePtrPrev = shapePtr;
				shapeData[ shapePtr++ ] = ( short ) ( rawShapeData[ p + 0 ] & 255 | ( rawShapeData[ p + 1 ] << 8 & 65280 ) );
				shapeData[ shapePtr++ ] = ( short ) ( rawShapeData[ p + 2 ] & 255 | ( rawShapeData[ p + 3 ] << 8 & 65280 ) );
				shapeData[ shapePtr++ ] = ( short ) ( rawShapeData[ p + 8 ] );
				shapeData[ shapePtr++ ] = ( short ) ( rawShapeData[ p + 8 + 1 ] );
				int texIndex = 0;
				// Reserve the column table right after the 4-short header; each entry is filled
				// when its column starts.
				shapePtr += height;
				for ( int b = 0; b < height; b++ )
				{
					// Stored minus 2 so that ofs + entry + 2 lands on this column's first run, the
					// form every reader uses.
					shapeData[ shapePtrPrev + b + 4 ] = ( short ) ( shapePtr - shapePtrPrev - 2 );
					int shapeOfs = p + 8 + 4 + b * width_spread;
					for ( int x = 0; x < width; )
					{
						// Clear bits are skipped, then a run of set bits is measured. texIndex
						// counts opaque texels across the whole shape, so texel data exists only
						// for opaque texels, in this order.
						while ( x < width && ( rawShapeData[ shapeOfs + x / 8 ] & 1 << ( x & 7 ) ) == 0 )
							x++;
						if ( x == width )
							break;
						int s = x;
						int t = texIndex;
						while ( x < width && ( rawShapeData[ shapeOfs + x / 8 ] & 1 << ( x & 7 ) ) != 0 )
						{
							x++;
							texIndex++;
						}
						// The first short holds the run start, shifted by the span's first value,
						// in the low byte and the length in the high byte; the second holds the
						// first texel index. Bits 2 to 4 set with a span start of 10 give low byte
						// 12 and length 3.
						shapeData[ shapePtr++ ] = ( short ) ( s + rawShapeData[ p + 8 + 2 ] & 255 | ( x - s << 8 ) );
						shapeData[ shapePtr++ ] = ( short ) t;
					}
					// 127 ends each column's run list.
					shapeData[ shapePtr++ ] = ( short ) 127;
				}
				// Rewritten as the converted offset; ids that share a source offset get the same
				// value.
				spriteMappings[ shapeIndex * 2 ] = shapePtrPrev;
			}
			else spriteMappings[ shapeIndex * 2 ] = shapePtrPrev;
		}
		System.gc( );
		spriteMemory -= DoomRPG.runtime.freeMemory( );
	}

	public static final void loadMappings( )
		throws Exception
	{
		System.gc( );
		mappingMemory = DoomRPG.runtime.freeMemory( );
		InputStream inputStream = resourceClass.getResourceAsStream( "/mappings.bin" );
		// The 16-byte header gives four counts. The file is reopened after allocation; its tables
		// follow in order: wall pairs and sprite pairs at 8 bytes each, then 16-bit wall texture
		// numbers and sprite numbers.
		readFully( inputStream, readBuffer, 16 );
		int wall_texelNum = readInt( 0 );
		int sprite_ofsNum = readInt( 4 );
		int wall_texNum = readInt( 8 );
		int sprite_texNum = readInt( 12 );
		inputStream.close( );
		System.gc( );
		wallMappings = new int[ wall_texelNum * 2 ];
		spriteMappings = new int[ sprite_ofsNum * 2 ];
		wallTextureNumbers = new short[ wall_texNum ];
		spriteNumbers = new short[ sprite_texNum ];
		inputStream = resourceClass.getResourceAsStream( "/mappings.bin" );

		readFully( inputStream, readBuffer, 16 );
		int ptr = 0;
		// 256 is a multiple of 8 and of 2, so no int or short is split across two chunks.
		for ( int i = 0; i < ( wall_texelNum * 8 ); i += 256 )
		{
			int size = 256;
			if ( i + 256 > wall_texelNum * 8 )
				size = wall_texelNum * 8 - i;
			readFully( inputStream, readBuffer, size );
			for ( int ii = 0; ii < size; ii += 4 )
				wallMappings[ ptr++ ] = readInt( ii );
		}
		ptr = 0;
		for ( int i = 0; i < ( sprite_ofsNum * 8 ); i += 256 )
		{
			int size = 256;
			if ( i + 256 > sprite_ofsNum * 8 )
				size = sprite_ofsNum * 8 - i;
			readFully( inputStream, readBuffer, size );
			for ( int ii = 0; ii < size; ii += 4 )
				spriteMappings[ ptr++ ] = readInt( ii );
		}
		ptr = 0;
		for ( int i = 0; i < ( wall_texNum * 2 ); i += 256 )
		{
			int size = 256;
			if ( i + 256 > wall_texNum * 2 )
				size = wall_texNum * 2 - i;
			readFully( inputStream, readBuffer, size );
			for ( int ii = 0; ii < size; ii += 2 )
				wallTextureNumbers[ ptr++ ] = readShort( ii );
		}
		ptr = 0;
		for ( int i = 0; i < ( sprite_texNum * 2 ); i += 256 )
		{
			int size = 256;
			if ( i + 256 > sprite_texNum * 2 )
				size = sprite_texNum * 2 - i;
			readFully( inputStream, readBuffer, size );
			for ( int ii = 0; ii < size; ii += 2 )
				spriteNumbers[ ptr++ ] = readShort( ii );
		}
		inputStream.close( );
		System.gc( );
		mappingMemory -= DoomRPG.runtime.freeMemory( );
	}

	public static final void initialize( )
		throws Exception
	{
		// The class object is used only to open classpath resources.
		resourceClass = Class.forName( "OffscreenBuffer" );
		tileFlags = new byte[ 1024 ];
		hudSprites = new Thing[ 8 ];
		overlaySprites = new Thing[ 8 ];
		readBuffer = new byte[ 256 ];
		mapName = new StringBuffer( 16 );
		sinTable = new int[ 256 ];
		// 1024 bytes give 256 little-endian ints.
		InputStream inputStream = resourceClass.getResourceAsStream( "/sintable.bin" );
		int ptr = 0;
		for ( int i = 0; i < 256 * 4; i += 256 )
		{
			readFully( inputStream, readBuffer, 256 );
			for ( int j = 0; j < 256; j += 4 )
				sinTable[ ptr++ ] = readInt( j );
		}
		inputStream.close( );
		System.gc( );
		inputStream = resourceClass.getResourceAsStream( "/bitshapes.bin" );
		readFully( inputStream, readBuffer, 4 );
		// Only the header is read here; it sizes the raw buffer in loadSpriteShapes.
		shapeDataLength = readInt( 0 );
		inputStream.close( );
		System.gc( );
		// screenWidth must already be set, because these arrays are sized from it.
		ceilingColors = new int[ screenWidth ];
		floorColors = new int[ screenWidth ];
		depthBuffer = new int[ screenWidth ];
		// Example: width 176 gives (88 << 16) - 0x8000, which is 87.5 in 16.16.
		screenOffset = ( ( screenWidth / 2 ) << 16 ) - 32768;
		loadPalettes( );
	}

	public static final void unloadLevel( )
	{
		texelData = null;
		shapeData = null;

		// The arrays stay allocated but their entries are dropped.
		if ( hudSprites != null )
			for ( int i = 0; i < 8; i++ )
				hudSprites[ i ] = null;
		if ( overlaySprites != null )
			for ( int i = 0; i < 8; i++ )
				overlaySprites[ i ] = null;
		if ( things != null )
		{
			// The sorted, node-list and node links are cut so that things and nodes stop referring
			// to each other.
			for ( int i = 0; i < things.length; i++ )
			{
				Thing thing = things[ i ];
				if ( thing != null )
				{
					thing.nextSorted = null;
					thing.nextInNode = null;
					thing.node = null;
				}
			}
			things = null;
		}
		nodes = null;
		segs = null;
		textureKeys = null;
		thingDefs = null;
		textStrings = null;
		wallMappings = null;
		spriteMappings = null;
		wallTextureNumbers = null;
		spriteNumbers = null;
		sortedThings = null;
	}

	public static final void loadMap( String filename )
		throws Exception
	{	
		System.gc( );
		mapLoadMemory = DoomRPG.runtime.freeMemory( );
		// Mappings are loaded again for each map, since unloadLevel discards them.
		loadMappings( );
		mapStream = resourceClass.getResourceAsStream( filename );
		if ( mapStream == null )
			throw new Exception( "beginLoadMap: NULL InputStream" );
		// When a separate string file exists, the map name is its first string and no 16-byte name
		// is read from the map stream; the file is reopened so that loadMessages can read it from
		// the start.
		mapAltStream = ScreenIds.openStringFile( filename );
		mapName.setLength( 0 );
		if ( mapAltStream != null )
		{
			mapName.append( ScreenIds.readStringAt( mapAltStream, 0 ) );
			mapAltStream.close( );
			mapAltStream = ScreenIds.openStringFile( filename );
		}
		else
		{
			readFully( mapStream, readBuffer, 16 );
			// Otherwise the name is up to 16 bytes, ending early at a zero byte, each byte cast to
			// a char.
			for ( int i = 0; i < 16 && readBuffer[ i ] != 0; i++ )
				mapName.append( ( char ) readBuffer[ i ] );
		}
		readFully( mapStream, readBuffer, 13 );
		// Floor, ceiling and fog come as red, green, blue byte triples, followed by flags, a
		// 16-bit start cell and the start facing. Only entry 0 of each colour row is set here;
		// loadLevelData spreads it across the width.
		floorColors[ 0 ] = ( -16777216 ) | ( readBuffer[ 2 ] & 255 ) | ( ( readBuffer[ 1 ] & 255 ) << 8 ) | ( ( readBuffer[ 0 ] & 255 ) << 16 );
		ceilingColors[ 0 ] = ( -16777216 ) | ( readBuffer[ 5 ] & 255 ) | ( ( readBuffer[ 4 ] & 255 ) << 8 ) | ( ( readBuffer[ 3 ] & 255 ) << 16 );
		fogColor = ( -16777216 ) | ( readBuffer[ 8 ] & 255 ) | ( ( readBuffer[ 7 ] & 255 ) << 8 ) | ( ( readBuffer[ 6 ] & 255 ) << 16 );
		// mapFlags and spawnAngle keep the sign of their byte.
		mapFlags = readBuffer[ 9 ];
		spawnCell = readShort( 10 );
		spawnAngle = readBuffer[ 12 ];
		// Cleared because loadLevelData only ORs bits into tileFlags.
		for ( int i = 0; i < tileFlags.length; i++ )
			tileFlags[ i ] = 0;
	}

	/**
	 * Translates a map texture number to its id and appends it once, using a linear search; the
	 * array holds 64 ids.
	 */
	public static final void addWallTexture( int num )
	{
		for ( int i = 0; i < wallTextureCount; i++ )
		{
			if ( wallTextureIds[ i ] == wallTextureNumbers[ num ] )
				return;
		}
		wallTextureIds[ wallTextureCount++ ] = wallTextureNumbers[ num ];
	}

	public static final void addSpriteNumber( int num )
	{
		for ( int i = 0; i < spriteIdCount; i++ )
		{
			if ( spriteIds[ i ] == spriteNumbers[ num ] )
				return;
		}
		spriteIds[ spriteIdCount++ ] = spriteNumbers[ num ];
	
		// Some numbers also bring in the next one or two shape ids: number 20 adds base, base + 1
		// and base + 2; number 41 adds base and base + 1; number 245 adds base and base + 1. Only
		// the base id is checked for duplicates.
		if ( num >= 17 && num <= 54
		 || num == 193 || num == 194 || num == 197 || num == 198 )
		{
			spriteIds[ spriteIdCount++ ] = spriteNumbers[ num ] + 1;
			if ( num != 41 && num != 42 && num != 43 && num != 53 && num != 54 )
				spriteIds[ spriteIdCount++ ] = spriteNumbers[ num ] + 2;
		}
		else if ( num >= 240 && num <= 251 )
			spriteIds[ spriteIdCount++ ] = spriteNumbers[ num ] + 1;
	}

	public static final void loadLevelData( )
		throws Exception
	{
		System.gc( );
		// Fresh work lists; the loaders null them when they finish.
		wallTextureIds = new int[ 64 ];
		spriteIds = new int[ 256 ];
		nodeMemory = DoomRPG.runtime.freeMemory( );
		ScreenView.pollFrame( );

		// Sections follow in order: nodes, segs, things, texture keys, thing definitions, messages
		// and tile flags. Each count is a signed little-endian 16-bit value.
		readFully( mapStream, readBuffer, 2 );
		int numNodes = readShort( 0 );
		nodes = new BspNode[ numNodes ];
		for ( int i = 0; i < nodes.length; i++ )
		{
			readFully( mapStream, readBuffer, 10 );
			BspNode n = nodes[ i ] = new BspNode( );
			// A 10-byte node holds four box bytes times 8, a byte of axis bits placed at bit 16
			// and up, a split coordinate times 8 in the low 16 bits, and two 16-bit child values.
			n.left = readShiftedByte( 0 );
			n.top = readShiftedByte( 1 );
			n.right = readShiftedByte( 2 );
			n.bottom = readShiftedByte( 3 );
			n.nodeInfo = ( readBuffer[ 4 ] & 255 ) << 16 | readShiftedByte( 5 );
			// The low half holds the first child, or a leaf's first seg; the high half holds the
			// second child, or a leaf's seg count.
			n.children = readShort( 6 ) | readShort( 8 ) << 16;
			n.things = null;
		}
		nodeMemory -= DoomRPG.runtime.freeMemory( );
		segMemory = DoomRPG.runtime.freeMemory( );
		ScreenView.pollFrame( );
		readFully( mapStream, readBuffer, 2 );
		int numSegs = readShort( 0 );
		wallTextureCount = 0;
		segs = new MapObject[ numSegs ];
		for ( int i = 0; i < segs.length; i++ )
		{
			readFully( mapStream, readBuffer, 8 );
			MapObject s = segs[ i ] = new MapObject( );
			s.start.x = readShiftedByte( 0 );
			s.start.y = readShiftedByte( 1 );
			s.end.x = readShiftedByte( 2 );
			s.end.y = readShiftedByte( 3 );
			s.texture = readShort( 4 );
			s.flags = readShort( 6 ) & 65535;

			// z is the texture coordinate along the seg, 0 at one end and the larger of the x and
			// y extents at the other; bit 32768 picks which end gets 0. A seg from (64,0) to
			// (64,128) gets 0 and 128.
			if ( ( s.flags & 32768 ) == 0 )
			{
				s.start.z = 0;
				s.end.z = Math.max( Math.abs( s.end.x - s.start.x ), Math.abs( s.end.y - s.start.y ) );
			}
			else
			{
				s.start.z = Math.max( Math.abs( s.end.x - s.start.x ), Math.abs( s.end.y - s.start.y ) );
				s.end.z = 0;
			}

			// Bit 512 or 256, together with bit 8 or 16, moves the seg 3 units along x or y.
			if ( ( s.flags & 512 ) != 0 )
			{
				if ( ( s.flags & 8 ) != 0 )
				{
					s.start.x += 3;
					s.end.x += 3;
				}
				else if ( ( s.flags & 16 ) != 0 )
				{
					s.start.x -= 3;
					s.end.x -= 3;
				}
			}
			else if ( ( s.flags & 256 ) != 0 )
			{
				if ( ( s.flags & 8 ) != 0 )
				{
					s.start.y += 3;
					s.end.y += 3;
				}
				else if ( ( s.flags & 16 ) != 0 )
				{
					s.start.y -= 3;
					s.end.y -= 3;
				}
			}

			if ( s.texture == 7 )
			{
				// Texture 7 flags the cell under the seg's midpoint with bit 4: a seg from
				// (128,64) to (192,64) has its midpoint at (160,64), cell x 2 and y 1, so index
				// 34.
				int mapX = ( s.start.x + ( s.end.x - s.start.x ) / 2 ) >> 6;
				int mapY = ( s.start.y + ( s.end.y - s.start.y ) / 2 ) >> 6;
				tileFlags[ mapY * 32 + mapX ] |= 4;
			}

			addWallTexture( s.texture );
			// These textures also register a companion texture so that both get texel data.
			if ( s.texture == 34 )
				addWallTexture( 92 );
			else if ( s.texture == 33 )
				addWallTexture( 91 );
			else if ( s.texture == 9 )
				addWallTexture( 10 );
			else if ( s.texture == 10 )
				addWallTexture( 9 );
		}
		segMemory -= DoomRPG.runtime.freeMemory( );
		ScreenView.pollFrame( );
		readFully( mapStream, readBuffer, 2 );
		int numThings = readShort( 0 );
		// Room for the map's things plus the eight HUD and eight overlay Things appended below.
		int totalThings = numThings + 8 + 8;
		spriteIdCount = 0;
		thingLoadMemory = DoomRPG.runtime.freeMemory( );
		things = new Thing[ totalThings ];
		int idx = 0;
		for ( idx = 0; idx < numThings; idx++ )
		{
			readFully( mapStream, readBuffer, 5 );
			Thing t = things[ idx ] = new Thing( );
			t.x = readShiftedByte( 0 );
			t.y = readShiftedByte( 1 );
			t.flags = readBuffer[ 2 ] & 255;
			// The low byte comes from byte 2 and bits 16 to 31 from the next 16-bit value; bits 8
			// to 15 stay clear, so the number in the low nine bits is at most 255 here.
			t.flags |= readShort( 3 ) << 16;

			t.node = null;
			t.actor = null;
			t.nextSorted = null;
			t.nextInNode = null;
			// With bit 8388608 set, the first direction bit found moves the thing by one unit.
			if ( ( t.flags & 8388608 ) != 0 )
			{
				if ( ( t.flags & 1048576 ) != 0 )
					t.y++;
				else if ( ( t.flags & 524288 ) != 0 )
					t.y--;
				else if ( ( t.flags & 2097152 ) != 0 )
					t.x++;
				else if ( ( t.flags & 4194304 ) != 0 )
					t.x--;
			}

			// Linked after the nudge so that its leaf matches its final position.
			linkThing( t );
			int num = t.flags & 511;
			// Even numbers from 82 to 90 get bit 67108864 and load the shape of the number below
			// them; drawThing draws such things four times around their position.
			if ( num >= 82 && num <= 90 && ( num & 1 ) == 0 )
			{
				t.flags |= 67108864;
				addSpriteNumber( num - 1 );
			}
			else if ( ( t.flags & 262144 ) != 0 )
				addWallTexture( num );
			else addSpriteNumber( num );
		}

		for ( int i = 0; i < 8; i++ )
			things[ idx++ ] = hudSprites[ i ] = new Thing( );
		overlaySpriteStart = idx;
		for ( int i = 0; i < 8; i++ )
			things[ idx++ ] = overlaySprites[ i ] = new Thing( );
		thingLoadMemory -= DoomRPG.runtime.freeMemory( );
		// Shapes registered whatever the map contains.
		addSpriteNumber( 193 );
		addSpriteNumber( 194 );
		addSpriteNumber( 197 );
		addSpriteNumber( 198 );
		for ( int i = 81; i <= 92; i++ )
			addSpriteNumber( i );
		addSpriteNumber( 95 );
		addSpriteNumber( 96 );
		addSpriteNumber( 99 );
		addSpriteNumber( 100 );
		addSpriteNumber( 20 );
		addSpriteNumber( 21 );
		addSpriteNumber( 22 );
		addSpriteNumber( 101 );
		addSpriteNumber( 102 );
		addSpriteNumber( 110 );
		for ( int i = 0; i <= 11; i++ )
			addSpriteNumber( 240 + i );
		ScreenView.pollFrame( );
		thingsMemory = DoomRPG.runtime.freeMemory( );
		readFully( mapStream, readBuffer, 2 );
		int numTextureKeys = readShort( 0 );
		textureKeys = new int[ numTextureKeys ];
		int pos = 0;
		for ( int i = 0; i < textureKeys.length; i++ )
		{
			readFully( mapStream, readBuffer, 4 );
			int key = readInt( 0 );
			// A key with any of bits 19 to 24 set marks its tile, the low ten bits, with bit 8.
			if ( ( key & 33030144 ) != 0 )
				tileFlags[ key & 1023 ] |= 8;
			textureKeys[ pos++ ] = key;
		}
		readFully( mapStream, readBuffer, 2 );
		int numThingDefs = readShort( 0 );
		thingDefs = new int[ numThingDefs * 3 ];
		for ( int i = 0; i < numThingDefs; i++ )
		{
			readFully( mapStream, readBuffer, 9 );
			// A signed kind byte, then two little-endian ints; kind 34 also loads the shape named
			// by bits 13 and up of the first int.
			thingDefs[ i * 3 + 0 ] = readBuffer[ 0 ];
			thingDefs[ i * 3 + 1 ] = readInt( 1 );
			thingDefs[ i * 3 + 2 ] = readInt( 5 );
			if ( thingDefs[ i * 3 + 0 ] == 34 )
				addSpriteNumber( thingDefs[ i * 3 + 1 ] >> 13 );
		}
		thingsMemory -= DoomRPG.runtime.freeMemory( );
		ScreenView.pollFrame( );
		messageMemory = DoomRPG.runtime.freeMemory( );
		loadMessages( );
		messageMemory -= DoomRPG.runtime.freeMemory( );
		ScreenView.pollFrame( );
		int k = 0;
		pos = 0;
		// The map ends with 256 bytes, each holding four 2-bit values with the low bits first,
		// covering all 1024 cells in a single chunk: byte 0xE4 yields 0, 1, 2, 3.
		for ( int j = 0; j < 1024 / 4; j += 256 )
		{
			int size = 256;
			if ( j + 256 > 1024 / 4 )
				size = 1024 / 4 - j;
			readFully( mapStream, readBuffer, size );
			for ( int i = 0; i < size; i++ )
			{
				int ch = readBuffer[ i ] & 255;
				tileFlags[ pos++ ] |= ( byte ) ( ch & 3 );
				tileFlags[ pos++ ] |= ( byte ) ( ( ch >> 2 ) & 3 );
				tileFlags[ pos++ ] |= ( byte ) ( ( ch >> 4 ) & 3 );
				tileFlags[ pos++ ] |= ( byte ) ( ( ch >> 6 ) & 3 );
			}
		}
		mapStream.close( );
		mapStream = null;
		if ( mapAltStream != null )
		{
			mapAltStream.close( );
			mapAltStream = null;
		}
		System.gc( );
		ScreenView.pollFrame( );
		// Shapes come first because loadWallTexels sorts sprites by the texel positions stored in
		// converted shapeData.
		loadSpriteShapes( );
		ScreenView.pollFrame( );
		loadWallTexels( );

		// Entry 0 holds the colour read by loadMap.
		for ( int i = 1; i < screenWidth; i++ )
		{
			ceilingColors[ i ] = ceilingColors[ 0 ];
			floorColors[ i ] = floorColors[ 0 ];
		}
		mapLoadMemory -= DoomRPG.runtime.freeMemory( );
	}

	private static int loadMessages( )
		throws IOException
	{
		// Strings come from the separate file when one was opened; otherwise they continue in the
		// map stream after the thing definitions.
		textStrings = ScreenIds.readStringBufferArray( mapAltStream != null ? mapAltStream : mapStream );
		return textStrings.length;
	}

	/**
	 * Writes length pixels down one screen column from offset, one row of screenWidth per pixel.
	 * texelPtr is a texelData index with 12 fraction bits and advances by pitch per row, so a
	 * pitch of 2048 repeats each texel for two rows. Each texel selects one of the 16 tintBuffer
	 * colours, so callers fill tintBuffer first. A length of 0 or less draws nothing.
	 */
	public static final void drawColumn( int offset, int texelPtr, int pitch, int length )
	{
		if ( drawingDisabled )
			return;

		int[ ] px = pixels;
		byte[ ] texels = texelData;
		int[ ] tints = tintBuffer;
		int i = screenWidth;
		// Unrolled eight pixels at a time; the second loop draws the remaining 0 to 7.
		while ( length >= 8 )
		{
			px[ offset ] = tints[ texels[ texelPtr >> 12 ] ];
			texelPtr += pitch;
			offset += i;
			px[ offset ] = tints[ texels[ texelPtr >> 12 ] ];
			texelPtr += pitch;
			offset += i;
			px[ offset ] = tints[ texels[ texelPtr >> 12 ] ];
			texelPtr += pitch;
			offset += i;
			px[ offset ] = tints[ texels[ texelPtr >> 12 ] ];
			texelPtr += pitch;
			offset += i;
			px[ offset ] = tints[ texels[ texelPtr >> 12 ] ];
			texelPtr += pitch;
			offset += i;
			px[ offset ] = tints[ texels[ texelPtr >> 12 ] ];
			texelPtr += pitch;
			offset += i;
			px[ offset ] = tints[ texels[ texelPtr >> 12 ] ];
			texelPtr += pitch;
			offset += i;
			px[ offset ] = tints[ texels[ texelPtr >> 12 ] ];
			texelPtr += pitch;
			offset += i;
			length -= 8;
		}
		while ( --length >= 0 )
		{
			px[ offset ] = tints[ texels[ texelPtr >> 12 ] ];
			texelPtr += pitch;
			offset += i;
		}
	}

	public static final void drawBackground( )
	{
		// The top half of the rows gets ceilingColors and the next half floorColors, one arraycopy
		// per row.
		int i = 0, h = screenHeight >> 1;
		for ( ; i < h; i++ )
			System.arraycopy( ceilingColors, 0, pixels, i * screenWidth, screenWidth );
		while ( i < h << 1 )
		{
			System.arraycopy( floorColors, 0, pixels, i * screenWidth, screenWidth );
			i++;
		}
	}

	/**
	 * Expects a seg that is already clipped and projected: x in 16.16 screen columns, y the
	 * distance scale, and z the texture coordinate times that scale. Because y and z are linear
	 * across the screen, stepping both per column and dividing z by y gives a perspective-correct
	 * texture coordinate. A seg whose width is zero or negative is not drawn.
	 */
	public static final void drawWallSegment( MapObject s )
	{
		int w = s.end.x - s.start.x;
		if ( w <= 0 )
			return;
		drawnWallSegs++;

		// About 65536 divided by the width in columns, a 16.16 per-column fraction: a 10-column
		// seg gives about 6553, and dy and dz become per-column steps.
		int invdx = ( int ) ( ~0x80000000 / w << 1 );
		int dy = ( int ) ( ( ( long ) ( s.end.y - s.start.y ) ) * invdx >> 16 );
		int dz = ( int ) ( ( ( long ) ( s.end.z - s.start.z ) ) * invdx >> 16 );
		// Adding 0xFFFF before the shift rounds up, so the span runs from ceil(start) up to but
		// not including ceil(end), and two segs meeting at one point share no column.
		int x0 = ( s.start.x + ~0xffff0000 ) >> 16;
		int x1 = ( s.end.x + ~0xffff0000 ) >> 16;
		// Moves y and z from the exact start to the first column's position.
		long dx = ( x0 << 16 ) - s.start.x;
		int z = s.start.z + ( ( int ) ( ( dx * dz ) >> 16 ) );
		int y = s.start.y + ( ( int ) ( ( dx * dy ) >> 16 ) );
		int draw = 0;

		int texelPtr = wallMappings[ s.texture * 2 ];
		// The texture's 16 colours come from its palette offset.
		System.arraycopy( palette, wallMappings[ s.texture * 2 + 1 ], tintBuffer, 0, 16 );
		if ( highlightEnabled )
		{
			for ( int i = 0; i < 16; i++ )
			{
				int red = ( tintBuffer[ i ] & 16711680 ) >> 16;
				red += 64;
				if ( red >= 255 )
					red = 255;
				// 65278 keeps green and blue without their lowest bits so that halving cannot
				// spill from one into the other: 0xFF808080 becomes 0xFFC04040.
				tintBuffer[ i ] = -16777216 | ( ( tintBuffer[ i ] & 65278 ) >> 1 ) | ( red << 16 );
			}
		}
		while ( x0 < x1 )
		{
			// About 2^32 / y, which grows with distance; depthBuffer stores and compares this
			// value.
			int invy = ( int ) ( ( ( long ) ( ( 0x40000000 / y ) << 2 ) ) );
			int texelX = ( int ) ( ( ( long ) z * invy ) >> 32 );
			// The texture repeats every 64 units along the seg.
			int texPos = texelX & 63;
			y += dy;
			z += dz;
			// The first wall drawn in a column sets its depth, and a later wall draws there only
			// if it is no farther.
			if ( invy <= depthBuffer[ x0 ] )
			{
				depthBuffer[ x0 ] = invy;
				// Texel step per screen row with 12 fraction bits; the 64 texel rows cover 64 * y
				// >> 17 screen rows.
				int pitch = invy >> 3;
				int height = ( 64 * y ) >> 17;
				// The top sits (32 - cameraHeight) texel units above horizon, scaled the same way
				// as the height.
				int top = horizon - ( ( 32 - cameraHeight ) * y >> 17 );
				// Each 64-texel texture column is stored contiguously, so the column starts at
				// texPos * 64.
				int u = texelPtr + ( texPos * 64 );
				int ptr = u << 12;
				// Rows above the screen are skipped by advancing the texel pointer by as many
				// rows.
				if ( top < 0 )
				{
					ptr -= pitch * top;
					height += top;
					top = 0;
				}
				if ( top + height > screenHeight )
					height = screenHeight - top;

				drawColumn( x0 + top * screenWidth,  ptr, pitch, height );
			}
			x0++;
		}
	}
	
	/**
	 * Draws a converted shape across a projected seg in the same way, except that it only tests
	 * depthBuffer and never writes it. texelX indexes the shape's column table directly, with no
	 * wrap, so z must span 0 to the last column minus the first. Each column draws its runs of
	 * opaque texels and leaves the gaps between them untouched.
	 */
	public static final void drawShapedSegment( MapObject s )
	{
		int w = s.end.x - s.start.x;
		if ( w <= 0 )
			return;
		drawnTexturedSegs++;

		int invdx = ( int ) ( ~0x80000000 / w << 1 );
		int dy = ( int ) ( ( ( long ) ( s.end.y - s.start.y ) ) * invdx >> 16 );
		int dz = ( int ) ( ( ( long ) ( s.end.z - s.start.z ) ) * invdx >> 16 );
		int x0 = ( s.start.x + ~0xffff0000 ) >> 16;
		int x1 = ( s.end.x + ~0xffff0000 ) >> 16;
		long dx = ( x0 << 16 ) - s.start.x;
		int z = s.start.z + ( ( int ) ( ( dx * dz ) >> 16 ) );
		int y = s.start.y + ( ( int ) ( ( dx * dy ) >> 16 ) );
		
		short texNum = s.texture;
		int ofs = spriteMappings[ texNum * 2 ];
		System.arraycopy( palette, spriteMappings[ texNum * 2 + 1 ], tintBuffer, 0, 16 );
		if ( highlightEnabled )
		{
			for ( int i = 0; i < 16; i++ )
			{
				int red = ( tintBuffer[ i ] & 16711680 ) >> 16;
				red += 64;
				if ( red >= 255 )
					red = 255;
				tintBuffer[ i ] = -16777216 | ( ( tintBuffer[ i ] & 65278 ) >> 1 ) | ( red << 16 );
			}
		}
		
		int lp = ofs + 4;
		int texelPosition = shapeData[ ofs ] & 65535 | shapeData[ ofs + 1 ] << 16;
		while ( x0 < x1 )
		{
			int invy = ( int ) ( ( ( long ) ( ( 0x40000000 / y ) << 2 ) ) );
			int texelX = ( int ) ( ( ( long ) z * invy ) >> 32 );
			y += dy;
			z += dz;
			if ( invy <= depthBuffer[ x0 ] )
			{
				int pitch = invy >> 3;
				int l = ofs + shapeData[ lp + texelX ] + 2;
				while ( ( shapeData[ l ] & 255 ) != 127 )
				{
					// The run start minus 31, plus cameraHeight, is its offset below horizon in
					// texel units, scaled by distance.
					int runTop = ( shapeData[ l ] & 255 ) - 31;
					int runLength = shapeData[ l ] >> 8;
					int texel = texelPosition + shapeData[ ++l ];
					l++;
	
					int height = ( runLength * y ) >> 17;
					int top = horizon + ( ( ( runTop + cameraHeight ) * y ) >> 17 );
					int ptr = texel << 12;
					if ( top < 0 )
					{
						ptr -= pitch * top;
						height += top;
						top = 0;
					}
					if ( top + height > screenHeight )
						height = screenHeight - top;
					drawColumn( x0 + top * screenWidth, ptr, pitch, height );
				}
			}
			x0++;
		}
	}

	/**
	 * Rotates and translates a world point into view space using the fields setCamera sets; x
	 * becomes forward distance and y the sideways offset.
	 */
	public static final void transformVertex( VectorPoint vp )
	{
		int nx = ( vp.x * transformXX + vp.y * transformXY + transformXOffset );
		int ny = ( vp.x * transformYX + vp.y * transformYY + transformYOffset );
		vp.x = nx;
		vp.y = ny;
	}

	/**
	 * Requires x of at least 0x40000, which clipSegmentToView ensures. y becomes screenWidth *
	 * 2^32 / depth, a scale that halves as distance doubles. x becomes the sideways offset over
	 * depth times half the screen width, plus screenOffset, so a point at 45 degrees lands on the
	 * screen edge. z is multiplied by the scale so that it can be stepped linearly across the
	 * screen.
	 */
	public static final void projectVertex( VectorPoint vp )
	{
		long y = vp.y;
		vp.y = ( int ) ( ( screenWidth * 0x100000000L ) / ( long ) vp.x );
		vp.x = ( int ) ( ( y * vp.y ) >> 17 );
		vp.x += screenOffset;
		vp.z *= vp.y;
	}

	public static final void interpolateVertex( VectorPoint v,
			MapObject seg, int dx0, int dx1 )
	{
		// f is where the signed distance, dx0 at start and dx1 at end, crosses zero, as a 16.16
		// fraction from start to end; passing both values negated gives the same f. dx0 = -2 and
		// dx1 = 6 give f = 0.25, or 16384. All three coordinates are then blended with rounding.
		long f = ( ( long ) -dx0 << 16 ) / ( dx1 - dx0 );
		long f_ = ( 0x10000 - f );
		v.x = ( int ) ( ( ( seg.start.x * f_ ) + ( seg.end.x * f ) + 0x8000 ) >> 16 );
		v.y = ( int ) ( ( ( seg.start.y * f_ ) + ( seg.end.y * f ) + 0x8000 ) >> 16 );
		v.z = ( int ) ( ( ( seg.start.z * f_ ) + ( seg.end.z * f ) + 0x8000 ) >> 16 );
	}

	/**
	 * Clips a view-space seg in place against x + y >= 0 and x - y >= 0, the two 45-degree sides,
	 * and x >= 4.0 in 16.16, moving the outside endpoint onto each boundary in turn. Returns false
	 * as soon as both endpoints lie outside one boundary. Each later test sees the endpoints
	 * already moved by earlier ones.
	 */
	public static final boolean clipSegmentToView( MapObject seg )
	{
		int dx0, dx1;
		// Clip against one side of the view.
		dx0 = seg.start.x + seg.start.y;
		dx1 = seg.end.x + seg.end.y;
		if ( dx0 < 0 )
		{
			if ( dx1 < 0 )
				return( false );
			interpolateVertex( seg.start, seg, dx0, dx1 );
		}
		else if ( dx1 < 0 )
			interpolateVertex( seg.end, seg, -dx0, -dx1 );

		// Clip against the other side.
		dx0 = seg.start.x - seg.start.y;
		dx1 = seg.end.x - seg.end.y;
		if ( dx1 < 0 )
		{
			if ( dx0 < 0 )
				return( false );
			interpolateVertex( seg.end, seg, dx0, dx1 );
		}
		else if ( dx0 < 0 )
			interpolateVertex( seg.start, seg, -dx0, -dx1 );

		// Clip against the near distance.
		dx0 = seg.start.x - 0x40000;
		dx1 = seg.end.x - 0x40000;
		if ( dx1 < 0 )
		{
			if ( dx0 < 0 )
				return( false );
			interpolateVertex( seg.end, seg, dx0, dx1 );
		}
		else if ( dx0 < 0 )
			interpolateVertex( seg.start, seg, -dx0, -dx1 );
		return( true );
	}

	/**
	 * Flag 0x2 selects shape drawing and otherwise wall drawing; for walls, the source seg at
	 * currentIndex gets 0x80 unless it already has 0x20 or 0x80.
	 */
	public static final void renderSegment( MapObject seg )
	{
		if ( !clipSegmentToView( seg ) )
			return;
		
		projectVertex( seg.start );
		projectVertex( seg.end );
		if ( ( seg.flags & 0x2 ) != 0 )
			drawShapedSegment( seg );
		else
		{
			if ( ( segs[ currentIndex ].flags & 0xA0 ) == 0 )
				segs[ currentIndex ].flags |= 0x80;
			drawWallSegment( seg );
		}
	}

	/**
	 * The cross product is zero or negative when the player is behind the seg or on its line. Such
	 * a seg is dropped unless bit 1 is set, in which case its endpoints are swapped so that it is
	 * drawn facing the player. The seg is changed in place, which is why callers pass clipSegment.
	 */
	public static final void cullAndRenderSegment( MapObject seg )
	{
		int dx = seg.start.x - playerX;
		int dy = seg.start.y - playerY;
		int sdx = seg.end.x - seg.start.x;
		if ( ( dx * ( seg.end.y - seg.start.y ) + dy * -sdx ) <= 0 )
		{
			if ( ( seg.flags & 1 ) == 0 )
				return;
			VectorPoint vp = seg.start;
			seg.start = seg.end;
			seg.end = vp;
		}
		transformVertex( seg.start );
		transformVertex( seg.end );
		renderSegment( seg );
	}

	/**
	 * Builds clipSegment for one thing at world point (x, y). With none of the direction bits in
	 * 7864320 it is a billboard: the centre is transformed, moved 16 units nearer and dropped if
	 * closer than 4.0, then spans sideways at a single depth and goes straight to renderSegment.
	 * With a direction bit, it becomes a world-space seg along x or y through the point and is
	 * culled like a wall, with bit 33554432 reversing its direction.
	 */
	public static final void drawThingSprite( int x, int y, int num, int flags )
	{
		MapObject s = clipSegment;
		if ( ( flags & 7864320 ) == 0 )
		{
			s.start.x = x;
			s.start.y = y;
			transformVertex( s.start );

			if ( ( flags & 7864320 ) == 0 )
				s.start.x -= 0x100000;
			if ( s.start.x < 0x40000 )
				return;
		}
		VectorPoint vp = clipSegment.end;
				
		s.start.z = 0;
		int top, bot;
		// Things with bit 262144 span 64 units and draw as walls with flags 0. Others span their
		// shape's first to last column less 32 and draw as shapes with flag 2. z runs from 0 to
		// bot - top so that drawShapedSegment's texelX indexes columns.
		if ( ( flags & 262144 ) != 0 )
		{
			top = -32;
			bot =  32;
			
			clipSegment.flags = 0;
			vp.z = bot - top;
		}
		else
		{
			int ofs = spriteMappings[ num * 2 ];
			top = ( int ) shapeData[ ofs + 2 ] - 32;
			bot = ( int ) shapeData[ ofs + 3 ] - 32;
			
			clipSegment.flags = 2;
			vp.z = bot - top;
		}
		clipSegment.texture = ( short ) num;
		// Bit 134217728 lets cullAndRenderSegment draw the seg from behind.
		if ( ( flags & 134217728 ) != 0 )
			clipSegment.flags |= 1;
		
		if ( ( flags & 7864320 ) == 0 )
		{
			vp.x = s.start.x;
			// Example: a shape with columns 20 to 44 gives top -12 and bot 12, so the billboard
			// spans 12 units on each side of its centre.
			vp.y = s.start.y + ( bot << 16 );
			s.start.y += ( top << 16 );
			renderSegment( clipSegment );
		}
		else if ( ( flags & 524288 ) != 0 )
		{
			 if ( ( flags & 33554432 ) != 0 )
			 {
				 s.start.x = x - top;
				 s.start.y = y;
				 vp.x = x - bot;
				 vp.y = y;				 
			 }
			 else
			 {
				 s.start.x = x + top;
				 s.start.y = y;
				 vp.x = x + bot;
				 vp.y = y;
			 }
			 cullAndRenderSegment( clipSegment );
		}
		else if ( ( flags & 1048576 ) != 0 )
		{
			 if ( ( flags & 33554432 ) != 0 )
			 {
				 s.start.x = x + top;
				 s.start.y = y;
				 vp.x = x + bot;
				 vp.y = y;				 
			 }
			 else
			 {	
				 s.start.x = x - top;
				 s.start.y = y;
				 vp.x = x - bot;
				 vp.y = y;
			 }
			 cullAndRenderSegment( clipSegment );
		}
		else if ( ( flags & 4194304 ) != 0 )
		{
			 if ( ( flags & 33554432 ) != 0 )
			 {
				 s.start.y = y - top;
				 s.start.x = x;
				 vp.y = y - bot;
				 vp.x = x;				 
			 }
			 else
			 {
				 s.start.y = y + top;
				 s.start.x = x;
				 vp.y = y + bot;
				 vp.x = x;
			 }
			 cullAndRenderSegment( clipSegment );
		}
		else if ( ( flags & 2097152 ) != 0 )
		{
			 if ( ( flags & 33554432 ) != 0 )
			 {
				 s.start.y = y + top;
				 s.start.x = x;
				 vp.y = y + bot;
				 vp.x = x;				 
			 }
			 else
			 {
				 s.start.y = y - top;
				 s.start.x = x;
				 vp.y = y - bot;
				 vp.x = x;
			 }
			 cullAndRenderSegment( clipSegment );
		}
	}
	
	/**
	 * Returns true when node nd can be skipped and false when it must be visited. No node is
	 * skipped while clipping is disabled or while the player is within 5 units of the box.
	 * Otherwise it takes the box edge or diagonal that spans the box's outline from the player's
	 * side, then clips and projects it. The node is skipped if that line is out of view, or if
	 * every column it covers already holds a wall, so that no Integer.MAX_VALUE is left.
	 */
	public static final boolean isBoxVisible( BspNode nd )
	{
		if ( clippingDisabled )
			return( false );
		
		if ( playerX >= nd.left - 5 && playerX <= nd.right + 5
		  && playerY >= nd.top - 5 && playerY <= nd.bottom + 5 )
			return( false );
		
		MapObject s = clipSegment;
		if ( playerX < nd.left )
		{
			if ( playerY < nd.top )
			{
				s.start.x = nd.right; s.start.y = nd.top;
				s.end.x = nd.left; s.end.y = nd.bottom;
			}
			else if ( playerY < nd.bottom )
			{
				s.start.x = nd.left; s.start.y = nd.top;
				s.end.x = nd.left; s.end.y = nd.bottom;
			}
			else
			{
				s.start.x = nd.left; s.start.y = nd.top;
				s.end.x = nd.right; s.end.y = nd.bottom;
			}
		}
		else if ( playerX < nd.right )
		{
			if ( playerY < nd.top )
			{
				s.start.x = nd.right; s.start.y = nd.top;
				s.end.x = nd.left; s.end.y = nd.top;
			}
			else if ( playerY < nd.bottom )
				return( false );
			else
			{
				s.start.x = nd.left; s.start.y = nd.bottom;
				s.end.x = nd.right; s.end.y = nd.bottom;
			}
		}
		else
		{
			if ( playerY < nd.top )
			{
				s.start.x = nd.right; s.start.y = nd.bottom;
				s.end.x = nd.left; s.end.y = nd.top;
			}
			else if ( playerY < nd.bottom )
			{
				s.start.x = nd.right; s.start.y = nd.bottom;
				s.end.x = nd.right; s.end.y = nd.top;
			}
			else
			{
				s.start.x = nd.left; s.start.y = nd.bottom;
				s.end.x = nd.right; s.end.y = nd.top;
			}
		}

		transformVertex( s.start );
		transformVertex( s.end );

		if ( !clipSegmentToView( s ) )
			return( true );

		projectVertex( s.start );
		projectVertex( s.end );

		int x0 = ( s.start.x + ~0xffff0000 ) >> 16;
		int x1 = ( s.end.x + ~0xffff0000 ) >> 16;
		// A span that covers no whole column also counts as hidden.
		for ( int i = x0; i < x1; i++ )
		{
			if ( depthBuffer[ i ] == Integer.MAX_VALUE )
				return( false );
		}
		return( true );
	}

	/**
	 * Recursive front-to-back walk from nodeNum. Leaves hold a run of segs and a list of things;
	 * other nodes split on x or y at a coordinate and visit the player's side first. Nearer walls
	 * therefore claim depthBuffer columns before farther ones, and isBoxVisible's test can see
	 * them.
	 */
	public static final void traverseBsp( int nodeNum )
	{
		BspNode nd = nodes[ nodeNum ];
		if ( isBoxVisible( nd ) )
			return;
		visitedNodes++;
		
		if ( ( nd.nodeInfo & 196608 ) == 0 )
		{
			int segCount = ( nd.children >> 16 ) & 65535;
			visitedSegs += segCount;
			if ( !skipSegs )
			{
				int firstSeg = nd.children & 65535;
				for ( int i = 0; i < segCount; i++ )
				{
					currentIndex = firstSeg + i;
					MapObject s = segs[ currentIndex ];
					
					// Copied into clipSegment because culling, clipping and projection overwrite
					// vertices; the texture number is also mapped to a wall texture id.
					clipSegment.start.x = s.start.x;
					clipSegment.start.y = s.start.y;
					clipSegment.start.z = s.start.z;
					clipSegment.end.x = s.end.x;
					clipSegment.end.y = s.end.y;
					clipSegment.end.z = s.end.z;
					clipSegment.texture = wallTextureNumbers[ s.texture ];
					clipSegment.flags = s.flags;
					cullAndRenderSegment( clipSegment );
				}
			}
			if ( !skipThings )
			{
				Thing t = nd.things;
				while ( t != null )
				{
					int dist;
					if ( ( t.flags & 8388608 ) != 0 )
					{
						dist = Integer.MAX_VALUE;
					}
					else
					{
						// Forward distance on the transform's raw scale; the small adjustments
						// order things at equal depth, and things with bit 8388608 go to the far
						// end.
						dist = t.x * transformXX + t.y * transformXY + transformXOffset;
						if ( ( t.flags & 16777216 ) != 0 )
							dist++;
						else if ( t.actor != null && t.actor.def.kind == 1 )
							dist--;
						else if ( ( t.flags & 511 ) >= 193 && ( t.flags & 511 ) <= 198)
							dist -= 2;
					}
					t.depth = dist;
					// Bit 268435456 records that the thing was reached this frame.
					if ( ( t.flags & 268435456 ) == 0 )
						t.flags |= 268435456;
					// Insert into the list sorted by descending depth.
					if ( sortedThings == null )
					{
						t.nextSorted = null;
						sortedThings = t;
					}
					else if ( dist >= sortedThings.depth )
					{
						t.nextSorted = sortedThings;
						sortedThings = t;
					}
					else
					{
						Thing o = sortedThings;
						// A new thing goes ahead of those with equal depth, both at the head and
						// inside the list.
						while ( o.nextSorted != null && dist < o.nextSorted.depth )
							o = o.nextSorted;
						t.nextSorted = o.nextSorted;
						o.nextSorted = t;
					}
					t = t.nextInNode;
				}
			}
		}
		else
		{
			int dist = nd.nodeInfo & 65535;
			// The low-half child is the side greater than the split, as in linkThing.
			if ( ( ( nd.nodeInfo & 131072 ) != 0 && playerY > dist )
			  || ( ( nd.nodeInfo & 65536 ) != 0 && playerX > dist ) )
			{
				traverseBsp( nd.children & 65535 );
				traverseBsp( ( nd.children >> 16 ) & 65535 );
			}
			else
			{
				traverseBsp( ( nd.children >> 16 ) & 65535 );
				traverseBsp( nd.children & 65535 );
			}
		}
	}

	public static final void drawThing( Thing t )
	{
		// Things with bit 65536 are not drawn.
		if ( ( t.flags & 65536 ) != 0 )
			return;
		
		// Only drawn things can enqueue their actor here.
		if ( t.actor != null && t.actor.node != null && ( t.actor.thingRef & 524288 ) == 0 && ( t.flags & 16777216 ) == 0 && !PlayerStats.noClip && !GameWorld.paused )
			GameWorld.enqueueTail( t.actor );
		
		int num = t.flags & 511;
		// Tinting is chosen per thing from shadingLevel and its number range; wall-textured things
		// are always tinted while shading is on.
		if ( PlayerStats.shadingLevel != 0 )
		{
			if ( ( t.flags & 262144 ) == 0
			 && num >= 17 && ( num < 65 || num >= 145 ) && ( num < 161 || num > 162 ) && ( num < 209 || num > 220 ) )
				highlightEnabled = false;
			else highlightEnabled = true;
		}
		else highlightEnabled = false;

		// Bits 9 to 12 add a frame offset of 0 to 15 to the base id.
		if ( ( t.flags & 262144 ) != 0 )
			drawThingSprite( t.x, t.y, wallTextureNumbers[ num ] + ( ( t.flags & 7680 ) >> 9 ), t.flags );
		else if ( ( t.flags & 67108864 ) != 0 )
		{
			// Four copies, 16 units away along each axis.
			short tex = spriteNumbers[ num - 1 ];
			drawThingSprite( t.x + 16, t.y, tex, t.flags );
			drawThingSprite( t.x - 16, t.y, tex, t.flags );
			drawThingSprite( t.x, t.y + 16, tex, t.flags );
			drawThingSprite( t.x, t.y - 16, tex, t.flags );
		}
		else drawThingSprite( t.x, t.y, spriteNumbers[ num ] + ( ( t.flags & 7680 ) >> 9 ), t.flags );
	}

	public static final void renderBsp( )
	{
		visitedNodes = 0;
		visitedSegs = 0;
		drawnWallSegs = 0;
		visitedThings = 0;
		drawnTexturedSegs = 0;
		highlightEnabled = PlayerStats.shadingLevel != 0;
		sortedThings = null;
		// Things are drawn after all walls, farthest first, so nearer ones overwrite farther ones
		// while walls in front still hide them through depthBuffer.
		traverseBsp( 0 );
		Thing t = sortedThings;
		while ( t != null )
		{
			visitedThings++;
			drawThing( t );
			t = t.nextSorted;
		}
	}
	
	/**
	 * Draws every seg and every entry of things in array order, with no node rejection and no
	 * depth sort; walls still use depthBuffer, and currentIndex follows the loop index.
	 */
	public static final void renderBruteForce( )
	{
		visitedNodes = 0;
		visitedSegs = 0;
		drawnWallSegs = 0;
		visitedThings = 0;
		drawnTexturedSegs = 0;
		if ( !skipSegs )
		{
			for ( int i = 0; i < segs.length; i++ )
			{
				MapObject s = segs[ i ];
		
				visitedSegs++;				
				clipSegment.start.x = s.start.x;
				clipSegment.start.y = s.start.y;
				clipSegment.start.z = s.start.z;
				clipSegment.end.x = s.end.x;
				clipSegment.end.y = s.end.y;
				clipSegment.end.z = s.end.z;
				clipSegment.texture = wallTextureNumbers[ s.texture ];
				clipSegment.flags = s.flags;
				currentIndex = i;
				cullAndRenderSegment( clipSegment );
			}
		}
		if ( !skipThings )
		{
			for ( int i = 0; i < things.length; i++ )
			{
				Thing thing = things[ i ];
				visitedThings++;
				currentIndex = i;
				drawThing( thing );
			}
		}
	}

	public static final void clearDepthBuffer( )
	{
		// Integer.MAX_VALUE marks a column no wall has reached, which isBoxVisible looks for.
		for ( int i = screenWidth; --i >= 0; )
			depthBuffer[ i ] = Integer.MAX_VALUE;
	}

	public static final void setCamera( int x, int y, int dir )
	{
		// dir takes 256 steps per turn; sx is the sine and sy the cosine, and the >> 16 shifts
		// treat table entries as 16.16 fractions.
		int sx = sinTable[ dir & 255 ];
		int sy = sinTable[ ( dir + 64 ) & 255 ];
		// The eye is placed 16 units behind (x, y) along the facing, and the offsets below send
		// that point to the view origin.
		x = x - ( 16 * sy >> 16 );
		y = y + ( 16 * sx >> 16 );
		
		playerX = x;
		playerY = y;
		transformXX = sy;
		transformXY = -sx;
		transformXOffset = -( x * transformXX + y * transformXY );
		transformYX = sx;
		transformYY = sy;
		transformYOffset = -( x * transformYX + y * transformYY );
		// Order matters: the depth buffer is cleared and the background painted before walls and
		// things, and the whole pass is timed by frameStartTime and frameEndTime.
		clearDepthBuffer( );
		frameStartTime = System.currentTimeMillis( );
		drawBackground( );
		System.currentTimeMillis( );
		if ( !bruteForceRender )
			renderBsp( );
		else renderBruteForce( );
		frameEndTime = System.currentTimeMillis( );
	}

	/**
	 * Moves t to the head of the thing list of the leaf holding its position, first unlinking it
	 * from its current node if it has one. The descent uses the same rule as traverseBsp: a
	 * coordinate greater than the split goes to the low-half child, and one on the split goes to
	 * the high-half child.
	 */
	public static final void linkThing( Thing t )
	{
		if ( t.node != null )
		{
			if ( t.node.things == t )
				t.node.things = t.nextInNode;
			else
			{
				Thing tt = t.node.things;
				while ( tt != null && tt.nextInNode != t )
					tt = tt.nextInNode;
				if ( tt != null )
					tt.nextInNode = t.nextInNode;
			}
		}
		
		BspNode nd = nodes[ 0 ];
		while ( ( nd.nodeInfo & 196608 ) != 0 )
		{
			int dist = nd.nodeInfo & 65535;
			if ( ( nd.nodeInfo & 65536 ) != 0 )
			{
				if ( t.x > dist )
					nd = nodes[ nd.children & 65535 ];
				else nd = nodes[ ( nd.children >> 16 ) & 65535 ];
			}
			else
			{
				if ( t.y > dist )
					nd = nodes[ nd.children & 65535 ];
				else nd = nodes[ ( nd.children >> 16 ) & 65535 ];
			}
		}
		
		t.node = nd;
		t.nextInNode = nd.things;
		nd.things = t;
	}

	/**
	 * Draws frame number frame of sprite sprite straight onto the screen at column x and row y,
	 * scaled with the screen width and ignoring depthBuffer. For width 176, step is 186 and zoom
	 * is 352, an 8.8 scale of 1.375, so a shape with columns 10 to 40 spans from x + 13 to x + 55.
	 */
	public static final void drawScaledSprite( int sprite, int frame, int x, int y )
	{
		int step = 32768 / screenWidth;
		int zoom = 65536 / step;
		int dx = 0;
		int shapeNum = spriteNumbers[ sprite ] + frame;
		int ofs = spriteMappings[ shapeNum * 2 ];
		System.arraycopy( palette, spriteMappings[ shapeNum * 2 + 1 ], tintBuffer, 0, 16 );
		int texelPosition = shapeData[ ofs ] & 65535 | shapeData[ ofs + 1 ] << 16;
		int lp = ofs + 4;
		int minX = x + ( ( shapeData[ ofs + 2 ] * zoom ) >> 8 );
		int maxX = x + ( ( shapeData[ ofs + 3 ] * zoom ) >> 8 );
		int w = maxX - minX;
		if ( minX < 0 )
		{
			// Columns left of the screen are skipped by advancing the source column, which is kept
			// in 8.8.
			dx = 0 - step * minX;
			minX = 0;
		}
		if ( maxX >= screenWidth )
			maxX = screenWidth;
		while ( minX < maxX )
		{
			int x0 = dx >> 8;
			if ( x0 >= w )
				break;
			dx += step;

			int l = ofs + shapeData[ lp + x0 ] + 2;
			while ( ( shapeData[ l ] & 255 ) != 127 )
			{
				int runTop = shapeData[ l ] & 255;
				int runLength = shapeData[ l ] >> 8;
				int texel = texelPosition + shapeData[ ++l ];
				l++;

				int h = ( runLength * zoom ) >> 8;
				int top = y + ( ( runTop * zoom ) >> 8 );
				int ptr = texel << 12;
				if ( top < 0 )
				{
					// step << 4 is the texel step per row with 12 fraction bits, the inverse of
					// zoom.
					ptr -= ( step << 4 ) * top;
					h += top;
					top = 0;
				}
				if ( top + h > screenHeight )
					h = screenHeight - top;
				drawColumn( minX + top * screenWidth, ptr, step << 4, h );
			}
			minX++;
		}
	}
	
	/**
	 * Calls read repeatedly until len bytes fill b from index 0, since one read may return fewer.
	 */
	public static final void readFully( InputStream s, byte[ ] b, int len )
		throws IOException
	{
		int c = len;
		while ( c > 0 )
			c -= s.read( b, len - c, c );
	}
}
