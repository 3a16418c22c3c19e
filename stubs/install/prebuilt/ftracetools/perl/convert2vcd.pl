#!/usr/bin/perl
# Stand-in for the install's ftrace tool convert2vcd.pl. FtraceFeature.stopFtrace runs
#   perl convert2vcd.pl SYS_FTRACE trace.vcd
# and then opens trace.vcd in gtkwave. From the sched_switch events of the trace it writes a VCD
# with one 1-bit signal per task (NAME_PID; the idle task, pid 0, is left out) that is 1 while
# the task runs on a CPU. Time unit: 1 us from the first switch. Other events are ignored.
use strict;
use warnings;

my ($in, $out) = @ARGV;
die "usage: convert2vcd.pl TRACE OUT.vcd\n" unless defined $out;
open my $fh, '<', $in or die "$in: $!\n";
my (@ev, %name, %init);    # @ev: [time_us, pid, value, seq]
while (<$fh>) {
    next unless /\s(\d+\.\d+):\s+sched_switch:\s+prev_comm=(.+?) prev_pid=(\d+) .*==> next_comm=(.+?) next_pid=(\d+)/;
    my ($t, $pc, $pp, $nc, $np) = (int($1 * 1e6 + 0.5), $2, $3, $4, $5);
    for ([$pp, $pc, 0], [$np, $nc, 1]) {
        my ($pid, $comm, $v) = @$_;
        next if $pid == 0;
        $name{$pid} //= $comm;
        $init{$pid} //= 1 - $v;    # first seen switching out: it was running at the start
        push @ev, [$t, $pid, $v, scalar @ev];
    }
}
close $fh;

my @pids = sort { $a <=> $b } keys %name;
my (%id, $n);
for my $pid (@pids) {
    my ($k, $s) = ($n++, '');
    do { $s .= chr(33 + $k % 94); $k = int($k / 94) } while $k;
    $id{$pid} = $s;
}
@ev = sort { $a->[0] <=> $b->[0] || $a->[3] <=> $b->[3] } @ev;
my $t0 = @ev ? $ev[0][0] : 0;

open my $o, '>', $out or die "$out: $!\n";
print $o "\$date\n  " . localtime() . "\n\$end\n\$version\n  ftrace sched_switch\n\$end\n";
print $o "\$timescale 1us \$end\n\$scope module tasks \$end\n";
for my $pid (@pids) {
    (my $sig = "$name{$pid}_$pid") =~ s/[^\w.]/_/g;
    print $o "\$var wire 1 $id{$pid} $sig \$end\n";
}
print $o "\$upscope \$end\n\$enddefinitions \$end\n#0\n\$dumpvars\n";
print $o "$init{$_}$id{$_}\n" for @pids;
print $o "\$end\n";
my $last = 0;
for (@ev) {
    my ($t, $pid, $v) = @$_;
    print $o '#', $t - $t0, "\n" if $t - $t0 != $last;
    $last = $t - $t0;
    print $o "$v$id{$pid}\n";
}
close $o;
