package com.rentedex.laundrylink.defs;

/** The rate counters of the newest stored layout: the same fields as RateCounters. */
public class RateCounters103 extends RateCounters
{
}
