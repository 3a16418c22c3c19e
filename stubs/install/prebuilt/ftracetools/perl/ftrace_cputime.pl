#!/usr/bin/perl
# Stand-in for the install's ftrace tool ftrace_cputime.pl. FtraceFeature.stopFtrace runs
#   perl ftrace_cputime.pl SYS_FTRACE ftrace_cputime.csv
# From the sched_switch events it sums each task's run time over all CPUs (a task running when
# a CPU's first switch is seen counts from the first switch of the trace; tasks still running
# count to the last one) and writes one CSV row per pid, longest first: pid, name, run time in ms,
# percent of the traced time (of one CPU). Pid 0 is all idle tasks.
use strict;
use warnings;

my ($in, $out) = @ARGV;
die "usage: ftrace_cputime.pl TRACE OUT.csv\n" unless defined $out;
open my $fh, '<', $in or die "$in: $!\n";
my (%run, %name, %since, %on, $t0, $t);
while (<$fh>) {
    next unless /^\s*.+?-\d+\s+(?:\(\s*[\d-]+\)\s+)?\[(\d+)\].*?\s(\d+\.\d+):\s+sched_switch:\s+prev_comm=(.+?) prev_pid=(\d+) .*==> next_comm=(.+?) next_pid=(\d+)/;
    my ($cpu, $pc, $pp, $nc, $np) = ($1, $3, $4, $5, $6);
    $t = $2;
    $t0 //= $t;
    $name{$pp} //= $pp ? $pc : '<idle>';
    $name{$np} //= $np ? $nc : '<idle>';
    $run{$pp} += $t - ($since{$cpu} // $t0);
    $run{$np} += 0;
    ($since{$cpu}, $on{$cpu}) = ($t, $np);
}
close $fh;
$run{$on{$_}} += $t - $since{$_} for keys %since;
my $span = defined $t0 ? $t - $t0 : 0;

open my $o, '>', $out or die "$out: $!\n";
print $o "PID,Name,CPU Time (ms),Percent\n";
for my $pid (sort { $run{$b} <=> $run{$a} || $a <=> $b } keys %run) {
    (my $n = $name{$pid}) =~ s/"/""/g;
    printf $o "%d,\"%s\",%.3f,%.2f\n", $pid, $n, $run{$pid} * 1000,
        $span > 0 ? 100 * $run{$pid} / $span : 0;
}
close $o;
