/*
 * Builds two text blocks of contacts, one of phone numbers and one of email addresses. Each entry
 * is a Base64-encoded name line followed by a line of values. build() returns the phone block and
 * buildEmail() returns the email block.
 */
package com.quametro.services;

import com.quametro.api.ApiUtils;
import com.quametro.util.Base64Utils;

import java.util.Collection;
import java.util.Collections;

public class AddressBookBuilder
{
	public StringBuilder phoneBuilder = new StringBuilder();
	public StringBuilder emailBuilder = new StringBuilder();

	public AddressBookBuilder()
	{
	}

	public AddressBookBuilder addEntryEmail(String name, Collection<String> numbers)
	{
		if (name == null || numbers == null) {
			return this;
		}

		// This removes nulls from the caller's collection; a collection holding only nulls adds
		// nothing.
		numbers.removeAll(Collections.singleton(null));
		if (numbers.size() <= 0) {
			return this;
		}

		StringBuilder builder = emailBuilder.append(Base64Utils.encode(name)).append('\n');
		for (String number : numbers) {
			if (number == null || number.isEmpty()) {
				continue;
			}

			// Each address ends with a semicolon, e.g. "a@x;b@y;".
			builder.append(number).append(";");
		}
		builder.append('\n');
		return this;
	}

	public AddressBookBuilder addEntryPhone(String name, Collection<String> numbers)
	{
		if (name == null || numbers == null) {
			return this;
		}

		numbers.removeAll(Collections.singleton(null));
		if (numbers.size() <= 0) {
			return this;
		}

		StringBuilder builder = phoneBuilder.append(Base64Utils.encode(name)).append('\n');
		for (String number : numbers) {
			if (number == null || number.isEmpty()) {
				continue;
			}

			// Each number is appended as packPhone returns it, with no separator added here.
			builder.append(ApiUtils.packPhone(number));
		}
		builder.append('\n');
		return this;
	}

	public String build()
	{
		return phoneBuilder.toString();
	}

	public String buildEmail()
	{
		return emailBuilder.toString();
	}
}
