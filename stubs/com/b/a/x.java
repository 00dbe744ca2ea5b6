package com.b.a;

/** Levels of the crash-report SDK's event log (part of its stand-in). */
public enum x {
	Debug, Info, Warning, Error
}
