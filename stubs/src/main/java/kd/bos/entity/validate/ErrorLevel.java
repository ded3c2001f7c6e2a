// Stand-in for the platform's validation error level; the metadata's levelId is the ordinal.
package kd.bos.entity.validate;

public enum ErrorLevel {
	Warning, Error, FatalError
}
