// Stand-in of the platform type kd.bos.schedule.api.JobType, written from this module's calls.
package kd.bos.schedule.api;

public enum JobType {
    REALTIME, BIZ
}
