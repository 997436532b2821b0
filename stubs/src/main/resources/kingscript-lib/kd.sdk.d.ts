// Declarations of the script runtime (stand-in host).
declare module "kd/sdk" {
	export function require(path: string): any;
	export const console: { log(...args: any[]): void };
}
