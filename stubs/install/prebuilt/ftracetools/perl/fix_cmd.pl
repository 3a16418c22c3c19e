#!/usr/bin/perl
# Stand-in for the install's ftrace tool fix_cmd.pl. FtraceFeature.stopFtrace runs
#   perl fix_cmd.pl SYS_FTRACE
# first, before the other converters read the file. Lines whose task is "<...>" (the kernel had
# no name cached for the pid) get the name the trace gives that pid elsewhere (a TASK-PID
# column, or prev_comm/next_comm/comm=... pid=...). The file is rewritten in place.
use strict;
use warnings;

my $file = shift or die "usage: fix_cmd.pl TRACE\n";
open my $in, '<', $file or die "$file: $!\n";
my @lines = <$in>;
close $in;

my %name;
for (@lines) {
    $name{$2} //= $1 if /^\s*(.+?)-(\d+)\s+(?:\(\s*[\d-]+\)\s+)?\[\d+\]/ && $1 ne '<...>';
    while (/\b(?:prev_|next_)?comm=(.+?) (?:prev_|next_)?pid=(\d+)/g) {
        $name{$2} //= $1 unless $1 eq '<...>';
    }
}
for (@lines) {
    next unless /^(\s*)<\.\.\.>-(\d+)/ && defined $name{$2};
    my ($width, $n) = (length($1) + 5, $name{$2});
    s/^\s*<\.\.\.>/sprintf '%*s', $width, $n/e;
}
open my $out, '>', $file or die "$file: $!\n";
print $out @lines;
close $out;
