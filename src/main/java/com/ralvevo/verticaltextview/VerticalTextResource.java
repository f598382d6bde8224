package com.ralvevo.verticaltextview;

final class VerticalTextResource {

    // 本文
    final String text;


    VerticalTextResource(final String content) {
        this.text = content;
    }

	ReadBuffer read(final int index) {
		final ReadBuffer buffer = ReadBuffer.obtain();
		final int size = text.length();
		// An index past the end returns the freshly obtained buffer unchanged.
		if (size <= index) {
			return buffer;
		}
		int nextIndex = index + 1;
		final char c = buffer.set(text.charAt(index));
		// The last char, or one in the drawer's special, ruby-start or dakuten sets, is read on
		// its own.
		if (size <= nextIndex || isSpecialChar(c)) {
			buffer.codePoint(c);
			return buffer;
		}
		final int holder = nextIndex;
		++nextIndex;
		char var = text.charAt(holder);
		// When replaceIfNeed accepts the next char, the buffer's first char becomes the code point
		// and nothing more is joined.
		if (buffer.replaceIfNeed(var)) {
			buffer.codePoint(buffer.first());
			return buffer;
		}
		final int codePoint;
		if (Character.isHighSurrogate(c)) {
			// A high surrogate without a following low surrogate is kept as a lone char.
			if (!Character.isLowSurrogate(var)) {
				buffer.codePoint(c);
				return buffer;
			}
			codePoint = Character.toCodePoint(c, var);
			buffer.combine(var);
			buffer.codePoint(codePoint);
			if (text.length() <= nextIndex) {
				return buffer;
			}
			final int holder2 = nextIndex;
			++nextIndex;
			var = text.charAt(holder2);
		} else {
			buffer.codePoint(c);
		}
		if ('\ufe00' <= var && var <= '\ufe0f') {
			buffer.combine(var);
			return buffer;
		} else if (this.text.length() == nextIndex){
			// is tail
			return buffer;
		}
		final char sc = text.charAt(nextIndex);
		if ('\udb40' == var && '\udd00' <= sc && sc <= '\uddef') {
			final int var2 = Character.toCodePoint(var, sc);
			buffer.combine(var);
			buffer.combine(sc);
			buffer.variationSelector(var2);
		}
		return buffer;
	}

	ReadBuffer readPrevious(final int index) {
		final int previous = index - 1;
		if (index <= 0) {
			return ReadBuffer.obtain();
		}
		final int firstTarget = previous;
		char c = text.charAt(firstTarget);
		if (2 <= previous && '\udb40' == text.charAt(previous - 1) && '\udd00' <= c && c <= '\uddef') {
			final int secondTarget = previous - 2;
			final char var = text.charAt(secondTarget);
			if (Character.isLowSurrogate(var)) {
				return read(secondTarget - 1);
			}
			return read(secondTarget);
		} else if (1 <= previous && '\ufe00' <= c && c <= '\ufe0f') {
			final int secondTarget = previous - 1;
			final char var = text.charAt(secondTarget);
			if (Character.isLowSurrogate(var)) {
				return read(secondTarget - 1);
			} else {
				return read(secondTarget);
			}
		} else if (Character.isLowSurrogate(c)) {
			return read(previous - 1);
		} else {
			return read(previous);
		}
	}

	boolean isSpecialChar(final char c) {
		return TextDrawer.isSpecialChar(c) || TextDrawer.isRubyChildStart(c) || CharSetting.isDakuten(c);
	}

}
