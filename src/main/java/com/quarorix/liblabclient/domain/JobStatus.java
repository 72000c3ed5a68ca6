package com.quarorix.liblabclient.domain;

/**
 * Status of a scheduled device job; its toString() is put in the schedule/{job}/status/{status}/
 * path. No caller uses a value yet, so none is declared.
 */
public enum JobStatus {
}
