/*
 * Reuses the submit behaviour unchanged as a separate operation class.
 */
package kd.bos.service.operation;

public class SubmitAndNew extends Submit {
}
