/*
 * Evaluates a small script language: it reads and writes named integers and the event byte array,
 * parses arithmetic and boolean expressions recursively, and decodes packed 16-bit parameters into
 * ints, bools, strings or arrays. conditionIsTrue splits on & and @ until it reaches comparisons,
 * which getCompValue evaluates with arithValue. arithValue splits on + - * / % until it reaches
 * getIntValue, which reads literals, array cells and named values. Leading ! and ^ are reported
 * through the shared static flags isNot and minus, so each caller must copy the flag right after
 * the stripping helper returns, before a recursive call resets it.
 */
import java.util.Vector;

public final class Variable
{
	static final int SCRIPTVARMAX = 100;
	/**
	 * Cells reached as event[n] in scripts; n outside 0..99 throws, and stores keep only the low 8
	 * bits.
	 */
	static byte[] scriptVar = new byte[SCRIPTVARMAX];
	/*************************** 脚本变量 ***************************/

	static int temp;

	//	获取布尔值
	static boolean getBoolValue( String paramName )
	{
		// Only the exact words true, false and KEY_OK are known after trimming; any other text,
		// including other letter case, yields false.
		String param = paramName.trim();
		if( param.equals( "true" ) )
		{
			return true;
		}
		else if( param.equals( "false" ) )
		{
			return false;
		}
		else if( param.equals( "KEY_OK" ) )
		{
			return GCanvas.confirmKey;
		}
		return false;
	}

	//  获取字符串值
	static String getStrValue( String paramName )
	{
		paramName.trim( );
		return "!!!error string!!!";
	}

	//	获取整数值
	static int getIntValue( String paramName )
	{
		// Lookup order: an integer literal, then name[index], then temp, choice (any case) and
		// money, so 12 never reaches the name checks.
		String param = paramName.trim( );
		try
		{
			return Integer.parseInt( param );
		}
		catch( NumberFormatException e )
		{
		}

		String[] array = checkArray( param );
		if( array != null )
		{
			return getArrayValue( array );
		}

		if( param.equals( "temp" ) )
		{
			return temp;
		}
		else if( param.toLowerCase( ).equals( "choice" ) )
		{
			return GCanvas.choice;
		}
		else if( param.equals( "money" ) )
		{
			return Engine.money;
		}

		// Integer.MAX_VALUE flows into arithValue as an ordinary number, so adding 1 to it wraps
		// to Integer.MIN_VALUE.
		System.out.println( new StringBuffer( ).append( "get int value error !!!     " ).append( paramName ).toString( ) );
		return Integer.MAX_VALUE;
	}

	//  设置整型变量
	static void set( String varName, String expression )
	{
		String[] array = checkArray( varName );
		// The expression is evaluated before the target is checked, so a bad expression throws
		// even when the target name is then ignored; names other than an array cell or temp are
		// dropped without a message.
		int val = arithValue( expression );

		if( array != null )
		{
			setArrayValue( array, val );
			return;
		}

		if( varName.equals( "temp" ) )
		{
			temp = arithValue( expression );
		}
	}

	/*************************** 数组 ***************************/
	//  返回整型数组的值
	private static int getArrayValue( String[] param )
	{
		String name = param[0];
		// The index goes through getIntValue, not arithValue, so it may be a literal or a name
		// such as temp, but not arithmetic.
		int id = getIntValue( param[1] );

		if( name.equals( "event" ) )
		{
			return scriptVar[id];
		}
		else if( name.equals( "point" ) )
		{
			return ( Message.canSendAgian( id ) ) ? 1 : 0;   // 判断是否可以继续发送
		}

		System.out.println( new StringBuffer( ).append( "get array value error !!!   " ).append( name ).toString( ) );
		return Integer.MAX_VALUE;
	}

	private static void setArrayValue( String[] param, int val )
	{
		String name = param[0];
		int id = getIntValue( param[1] );

		if( name.equals( "event" ) )
		{
			// The cast keeps the low 8 bits as a signed byte: 200 is stored as -56 and 300 as 44.
			scriptVar[id] = (byte)val;
		}
		else
		{
			System.out.println( new StringBuffer( ).append( "set array value error !!!    " ).append( name ).toString( ) );
		}
	}

	/**
	 * Cuts src at each key, trims each piece, and drops empty pieces and a carriage return just
	 * before the key; "a\r\nb\n\n" split on "\n" gives [a, b].
	 */
	static String[] splitString( String src, String key )
	{
		Vector vt = new Vector( );

		int to = 0;
		int from = 0;
		boolean end = false;
		String s;
		while( end == false )
		{
			int pos = src.indexOf( key, from );
			if( pos == -1 )
			{
				pos = src.length( );
				end = true;
			}
			to = pos;
			if( pos > 0 )
			{
				if( src.charAt( pos - 1 ) == '\r' )
				{
					to = pos - 1;
				}
			}
			s = src.substring( from, to ).trim( );
			if( !( s.equals( "" ) ) )
				vt.addElement( s );
			from = pos + 1;
		}
		String[] cs = new String[vt.size( )];
		vt.copyInto( cs );
		vt = null;
		return cs;
	}

	/**
	 * Null gives null; a piece outside -128..127 or not numeric throws NumberFormatException; "1,
	 * 2,,3" with "," gives {1, 2, 3}.
	 */
	static byte[] parseByteArray( String src, String key )
	{
		if( src == null )
			return null;
		String[] str = Variable.splitString( src, key );
		byte[] result = new byte[str.length];
		for( int i = 0; i < result.length; i++ )
			result[i] = Byte.parseByte( str[i] );
		return result;
	}

	static short[] parseShortArray( String src, String key )
	{
		if( src == null )
			return null;
		String[] str = Variable.splitString( src, key );
		short[] result = new short[str.length];
		for( int i = 0; i < result.length; i++ )
			result[i] = Short.parseShort( str[i] );
		return result;
	}

	/**
	 * Splits "event[3]" into {"event", "3"} using the first [ and first ]; text without [ gives
	 * null, and text with [ but no ] after it makes substring throw.
	 */
	private static String[] checkArray( String paramName )
	{
		int index = paramName.indexOf( "[" );
		if( index == -1 )
		{
			return null;
		}
		String[] buff = new String[2];
		buff[0] = paramName.substring( 0, index );
		buff[1] = paramName.substring( index + 1, paramName.indexOf( "]" ) );
		return buff;
	}

	/*************************** 字符串 ***************************/
	private static String parseStr( String str )
	{
		// Copies text outside braces and replaces each {int name} or {str name}, so "Gold {int
		// money}" becomes "Gold " plus Engine.money; each pair must hold a type word and a name,
		// and an unknown type word inserts nothing.
		StringBuffer buff = new StringBuffer( );
		boolean isTxt = true;
		StringBuffer varName = new StringBuffer( );
		for( int i = 0; i < str.length( ); i++ )
		{
			char c = str.charAt( i );
			if( c == '{' )
			{
				isTxt = false;
				continue;
			}
			else if( c == '}' )
			{
				isTxt = true;
				String[] s = splitString( varName.toString( ), " " );
				if( s[0].equals( "int" ) )
				{
					buff.append( getIntValue( s[1] ) );
				}
				else if( s[0].equals( "str" ) )
				{
					buff.append( getStrValue( s[1] ) );
				}
				varName = new StringBuffer( );
				continue;
			}
			if( isTxt )
			{
				buff.append( c );
			}
			else
			{
				varName.append( c );
			}
		}

		return buff.toString( );
	}

	private static int getFlagIndex( String string )
	{
		// Returns the first & or @ at depth 0 past index 0; because the first one splits, a&b@c is
		// read as a && (b || c).
		int level = 0;
		for( int i = 0; i < string.length( ); i++ )
		{
			int tempChar = string.charAt( i );
			if( tempChar == 40 )
			{
				level++;
			}
			else if( tempChar == 41 )
			{
				level--;
			}

			if( i > 0 && level == 0 && ( tempChar == 38 || tempChar == 64 ) )
			{
				return i;
			}

		}
		return -1;
	}

	private static boolean getCompValue( String string )
	{
		// Splits at the last of > < = ~ (~ is not equal) and compares both sides with arithValue,
		// so temp>3 with temp 5 is true; without these characters, text holding ! is negated after
		// its first character is dropped.
		int flagIndex = -1;
		for( int i = 0; i < string.length( ); i++ )
		{
			int tempChar = string.charAt( i );
			if( tempChar == 62 || tempChar == 60 || tempChar == 61 || tempChar == 126 )
			{
				flagIndex = i;
			}
		}
		if( flagIndex == -1 )
		{
			boolean notIsExist = string.indexOf( '!' ) != -1;
			return notIsExist ? !getBoolValue( string.substring( 1, string.length( ) ) ) : getBoolValue( string );
		}
		String first = string.substring( 0, flagIndex );
		String second = string.substring( flagIndex + 1, string.length( ) );
		boolean result = false;
		switch( string.charAt( flagIndex ) )
		{
			case '=':
				result = arithValue( first ) == arithValue( second );
				break;
			case '<':
				result = arithValue( first ) < arithValue( second );
				break;
			case '>':
				result = arithValue( first ) > arithValue( second );
				break;
			case '~':
				result = arithValue( first ) != arithValue( second );
				break;
		}
		return result;
	}

	/**
	 * Set by getSubString when an odd number of ! precedes a group that spans the whole text.
	 */
	private static boolean isNot = false;

	/**
	 * 返回子表达式
	 * @param string
	 * @param start
	 * @param end
	 * @return
	 */
	private static String getSubString( String string, int start, int end )
	{
		// After the leading !s, a group spanning the rest loses its parentheses for an even count,
		// as !!(a) gives a, but keeps them for an odd count so the caller negates it; anything
		// else is returned unchanged, and empty text throws.
		String tempString = string.substring( start, end );
		int level = 0;
		isNot = false;

		int flagStart = 0;
		for( int i = 0; i < tempString.length( ); i++ )
		{
			if( tempString.charAt( i ) == '!' && i == flagStart )
			{
				flagStart++;
			}
			else
			{
				break;
			}
		}

		if( tempString.charAt( flagStart ) == '(' )
		{
			level++;
			for( int i = flagStart + 1; i < tempString.length( ); i++ )
			{
				int tempChar = tempString.charAt( i );
				if( tempChar == 40 )
				{
					level++;
				}
				else if( tempChar == 41 )
				{
					level--;
				}
				// Depth 0 before the last character means the first group closes early, as in
				// (a)&(b), so the text is not one group.
				if( level == 0 && i < tempString.length( ) - 1 )
				{
					return tempString;
				}
			}

			isNot = ( flagStart % 2 != 0 );
			if( isNot )
			{
				return tempString.substring( flagStart, tempString.length( ) );
			}
			else
			{
				return tempString.substring( flagStart + 1, tempString.length( ) - 1 );
			}
		}
		return tempString;
	}

	static boolean conditionIsTrue( String condition )
	{
		// Both operands are evaluated before combining, with no short-circuit. (temp>1)&!(money=0)
		// splits at &; the right side keeps its parentheses, counts as a group and is negated by
		// recursion.
		int operator = 0;
		boolean result = false;
		int flag = 120;

		boolean isTmpNot = false;
		String allSub = condition;
		allSub = getSubString( allSub, 0, allSub.length( ) );
		isTmpNot = isNot;
		operator = getFlagIndex( allSub );
		if( operator == -1 )
		{
			boolean isExpression = false;
			for( int i = 0; i < allSub.length( ); i++ )
			{
				int tempChar = allSub.charAt( i );
				if( tempChar == 38 || tempChar == 64 || tempChar == 40 )
				{
					isExpression = true;
					break;
				}
			}

			if( isExpression )
			{
				if( isTmpNot )
				{
					return !conditionIsTrue( allSub );
				}
				else
				{
					return conditionIsTrue( allSub );
				}
			}
			else
			{
				if( isTmpNot )
				{
					return !getCompValue( allSub );
				}
				else
				{
					return getCompValue( allSub );
				}
			}
		}

		boolean first = conditionIsTrue( allSub.substring( 0, operator ) );
		flag = allSub.charAt( operator );
		boolean second = conditionIsTrue( allSub.substring( operator + 1, allSub.length( ) ) );
		switch( flag )
		{
			case '&':
				result = first && second;
				break;
			case '@':
				result = first || second;
				break;
		}
		return result;
	}

	private static boolean minus = false;
	/**
	 * Type codes kept in bits 13-15 of a packed parameter; getInt and getBool switch on them.
	 */
	private static final short T_IEXP = 0x0000;
	private static final short T_BEXP = 0x0001;
	private static final short T_STR  = 0x0002;
	private static final short T_ARRAY = 0x0003;
	private static final short T_INT_B = 0x0004;
	private static final short T_INT = 0x0005;
	private static final short T_INT_M = 0x0006;
	private static final short T_BOOL = 0x0007;

	/**
	 * 返回子表达式
	 * @param string
	 * @param start
	 * @param end
	 * @return
	 */
	private static String getSubString_Var( String string, int start, int end )
	{
		// Any number of leading ^ sets minus and are removed, so ^^5 and ^5 both give 5; a group
		// spanning the rest keeps its parentheses when negated, as ^(2+3) gives (2+3).
		String tempString = string.substring( start, end );
		int level = 0;
		minus = false;

		int flagStart = 0;
		for( int i = 0; i < tempString.length( ); i++ )
		{
			if( tempString.charAt( i ) == '^' && i == flagStart )
			{
				flagStart++;
				minus = true;
			}
			else
			{
				break;
			}
		}

		if( tempString.charAt( flagStart ) == '(' )
		{
			level++;
			for( int i = flagStart + 1; i < tempString.length( ); i++ )
			{
				int tempChar = tempString.charAt( i );
				if( tempChar == 40 )
				{
					level++;
				}
				else if( tempChar == 41 )
				{
					level--;
				}
				if( level == 0 && i < tempString.length( ) - 1 )
				{
					// For ^(2)+3 the text comes back whole, ^ included, and arithValue applies it
					// to the first term only.
					return tempString;
				}
			}

			if( minus )
			{
				return tempString.substring( flagStart, tempString.length( ) );
			}
			else
			{
				return tempString.substring( flagStart + 1, tempString.length( ) - 1 );
			}
		}
		if( minus )
		{
			return tempString.substring( flagStart, tempString.length( ) );
		}
		else
			return tempString;
	}

	/**
	 * 2+3*4 splits at + giving 14, and 8-3-2 at the second - giving (8-3)-2 = 3.
	 */
	private static int getFlag4Index( String string )
	{
		int level = 0;
		int index = -1;
		for( int i = 0; i < string.length( ); i++ )
		{
			int tempChar = string.charAt( i );
			if( tempChar == 40 )
			{
				level++;
			}
			else if( tempChar == 41 )
			{
				level--;
			}

			if( level == 0 && ( tempChar == 43 || tempChar == 45 || tempChar == 42 || tempChar == 47 || tempChar == 37 ) )
			{
				// the last + or -, else the last * / or %, splits the expression, so that it groups from the left
				if( index == -1 || tempChar == 43 || tempChar == 45 || ( string.charAt( index ) != 43 && string.charAt( index ) != 45 ) )
				{
					index = i;
				}
			}

		}
		return index;
	}

	private static int arithValue( String expression )
	{
		// A leading - is read as a binary operator, so negatives are written with ^; division
		// truncates toward zero and a zero divisor throws ArithmeticException. ^5+3 splits at +
		// with the first term rebuilt as ^5, giving -2.
		int operator = 0;
		int first = 0;
		int second = 0;
		int result = 0;
		int flag = 120;

		boolean isTmpminus = false;
		String allSub = expression;
		allSub = getSubString_Var( allSub, 0, allSub.length( ) );
		isTmpminus = minus;
		operator = getFlag4Index( allSub );
		if( operator == -1 )
		{
			boolean isExpression = false;
			for( int i = 0; i < allSub.length( ); i++ )
			{
				int tempChar = allSub.charAt( i );
				// ^ and ( still mark an expression: (2+3), whose operator is nested, is passed
				// back so the parentheses get stripped.
				if( tempChar == 43 || tempChar == 45 || tempChar == 42 || tempChar == 47 || tempChar == 37 || tempChar == 94
						|| tempChar == 40 )
				{
					isExpression = true;
					break;
				}
			}

			if( isExpression )
			{
				if( isTmpminus )
				{
					return -arithValue( allSub );
				}
				else
				{
					return arithValue( allSub );
				}
			}
			else
			{
				if( isTmpminus )
				{
					return -( getIntValue( allSub ) );
				}
				else
				{
					return ( getIntValue( allSub ) );
				}
			}
		}

		// a leading ^ that getSubString_Var took off negates the first term only
		first = arithValue( ( isTmpminus && allSub.charAt( 0 ) != '^' ? "^" : "" ) + allSub.substring( 0, operator ) );
		flag = allSub.charAt( operator );
		second = arithValue( allSub.substring( operator + 1, allSub.length( ) ) );

		switch( flag )
		{
			case '+':
				result = first + second;
				break;
			case '-':
				result = first - second;
				break;
			case '*':
				result = first * second;
				break;
			case '/':
				result = first / second;
				break;
			case '%':
			{
				result = first % second;
			}
			break;
		}
		return result;
	}


	/****************** param ************************/
	private static int getParamType( short param )
	{
		// >> sign-extends a negative short and & 0x07 drops the extra bits, so 0xA005 gives type 5
		// (T_INT) and getParamValue gives 5.
		return ( param >> 13 ) & 0x07;
	}

	private static int getParamValue( short param )
	{
		return ( param ) & 0x1FFF;
	}

	static int getInt( short param, String[] exp, int[] bInt )
	{
		// Values run 0..8191: T_INT returns them, T_INT_M negates them, T_INT_B indexes bInt, and
		// T_IEXP reads exp[value] through getIntValue, so no arithmetic; other types give
		// Integer.MAX_VALUE.
		int type = getParamType( param );
		int value = getParamValue( param );

		switch( type )
		{
			case T_INT_B:
				return bInt[value];
			case T_IEXP:
				return getIntValue( exp[value] );
			case T_INT:
				return value;
			case T_INT_M:
				return -value;
		}
		return Integer.MAX_VALUE;
	}

	static boolean getBool( short param, String[] exp )
	{
		int type = getParamType( param );
		int value = getParamValue( param );

		switch( type )
		{
			case T_BEXP:
				return conditionIsTrue( exp[value] );
			case T_BOOL:
				// A T_BOOL value of 0 means true, any other false.
				return value == 0;
		}
		return false;
	}

	static String getString( short param, String[] exp )
	{
		int index = getParamValue( param );
		// 0x1FFF, the largest 13-bit value, means no string and yields the text "null"; type bits
		// are not checked.
		if( index == 0x1FFF )
		{
			return "null";
		}
		return parseStr( exp[index] );
	}

	static short[] getArray( short param, short[][] array )
	{
		int index = getParamValue( param );
		// The same all-ones value means no array.
		if( index == 0x1FFF )
		{
			return null;
		}
		return array[index];
	}
}
